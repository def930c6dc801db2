/*
 * Runs a music-player screen: a RecyclerView lists the playlist's tracks, and the activity binds
 * to AudioService to play them, sending play, pause, stop, previous and next to it as service
 * intents. The playlist is either built in onCreate from resource arrays or, when expandable,
 * loaded and expanded by Audio188967_PlaylistManager, whose LOADED and EXPANDED broadcasts replace
 * the playlist field and hand it to the service. AudioServiceReceiver updates the seek bar, time
 * labels, title and play/pause buttons, but only while the service holds this activity's playlist.
 * Shuffle and repeat modes persist in a named preferences file, and scroll position and current
 * track in the activity's own preferences. Track context menus set a track as ringtone,
 * notification or alarm sound after a write-settings step and a storage-permission step, share it,
 * show a track info dialog, or act on the audio cache.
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
import android.support.v7.app.AlertDialog;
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

public class Audio188967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Name of the preferences file that holds shuffle and repeat modes. It is kept apart from
	 * getPreferences(MODE_PRIVATE), which stores scroll position, current track and player state.
	 */
	private static final String AUDIO_ACTIVITY_PREFERENCES_NAME = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity";
	private static final String PREFERENCES_PLAY_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCES_PLAYLIST_POSITION = "listIndex";
	private static final String PREFERENCES_CURRENT_TRACK = "currentTrack";
	private static final String PREFERENCES_PLAYER_STATE = "playerState";
	/**
	 * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle. PROGRESS_DIALOG
	 * is shown while track info is fetched, and TRACK_INFO_DIALOG then shows the result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Request codes 1 to 3 also encode which sound is being set: requestRingtonePermission and
	 * onRequestPermissionsResult map them to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM.
	 */
	private static final int PERMISSION_REQUEST_WRITE_RINGTONE_SETTINGS = 1;
	private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_SETTINGS = 2;
	private static final int PERMISSION_REQUEST_WRITE_ALARM_SETTINGS = 3;
	/**
	 * Request code for the system write-settings screen started with startActivityForResult. It
	 * must differ from 1 to 3 so onActivityResult can tell it apart.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is sent as the MAX_AGE_MILLISECS extra when
	 * loading the saved playlist file.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	private static final String AUDIO_CACHE_NAME = "Audio188967_cache.dat";
	private static final String PLAYLIST_NAME = "Audio188967_playlist.json";
	/**
	 * Relative folder set on every playlist expander here, and prefixed to asset track names when
	 * opening them for track info.
	 */
	private static final String PLAYLIST_RELATIVE_FOLDER = "Audio188967/playlist_663724_341420_188967";
	private static final String TOOLBAR_STYLE = "material";
	private static final boolean IS_DETAIL_ACTIVITY = false;
	private static final boolean CUSTOM_WINDOW_COLOR = false;
	/**
	 * Defaults used by loadShuffleMode and loadRepeatMode only when no preferences object is
	 * returned and neither a playlist nor a bound service exists.
	 */
	private static final Playlist.ShuffleMode DEFAULT_PLAYLIST_MODE = Playlist.ShuffleMode.SEQUENTIAL;
	private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
	private static final int TITLE = R.string.Audio188967_activity_title;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached with the toolbar style.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even when the title view was not found. It is saved in
	 * instance state and compared with the no_track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched: set before showDialog(PROGRESS_DIALOG), read in
	 * onPrepareDialog, and cleared by showTrackInfo or a cancel. It is saved as a parcelable so a
	 * recreated activity can restart the fetch.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch returned nothing; differsFromLastBad uses
	 * it to skip a repeat fetch. It is written from the fetch callback, hence volatile, and saved
	 * across recreation.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate; when true, the next service connection or refreshPlaylistView
	 * starts playback at track 0 and clears the flag.
	 */
	private boolean refreshOnResume;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the options menu exists;
	 * onCreateOptionsMenu starts the animation once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It follows playlistExpandable, because only
	 * an expandable playlist can be reloaded.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
	 * it, and onSaveInstanceState stores it so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheState;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appLabelId = -1;
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneTrack = -1;
	/**
	 * Replaced in onStart by the stored default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Constructor values last only until applyThemeColors derives real colors from the toolbar
	 * theme or the swatch foreground color.
	 */
	private int accentColor;
	private int inactiveColor;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives; together they stop a second bind and tell onStop whether an unbind is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation;
	/**
	 * Connection to AudioService. On connect it shares one playlist between activity and service,
	 * then redraws the seek bar and the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder is cast to ServiceBinder and its stored reference to AudioService; a
			// binder of another type would throw ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused gets no blinking time label, matching the Paused
			// branch of AudioServiceReceiver.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (null != blinkRunner) {
					blinkRunner.stop();
				}
			}
			if (null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds a non-empty list that is the same playlist, so
				// its instance is adopted; it holds none or an empty one, so it gets ours; or it
				// holds a different non-empty playlist, in which case nothing is handed over and
				// serviceHoldsPlaylist stays false.
				if (null != servicePlaylist && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service already plays this playlist, so use its instance
						playlist = servicePlaylist;
						// startIndex reset to 0 accompanies each hand-off of a playlist to the
						// service in this class.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}
			// The indicators are drawn from the stored preferences, not from the service's own
			// modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Points the cache service at this activity's cache file, so cache records for this
			// playlist stay separate.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache(AUDIO_CACHE_NAME);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheState = null;
		}
	};
	private BlinkTimer blinkRunner;
	private Runnable progressUpdater;

	/**
	 * Colors start as translucent white until applyThemeColors runs; the blink timer and progress
	 * updater are built here so they exist before any broadcast or connection uses them.
	 */
	public Audio188967() {
		accentColor = 0xDFFFFFFF;
		inactiveColor = 0xDFFFFFFF;
		displayRotation = -1;
		// Each tick applies the current blinkVisible value and then flips it, so alternate ticks
		// hide and show the elapsed-time label. The tick rate is set by BlinkTimer.
		blinkRunner = new BlinkTimer(new Runnable() {
			public final void run() {
				if (null != currentTimeView) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Polls the service for the position and shows it on the seek bar and time label. A
		// position of -1 means none is known and resets the label to 0:00.
		progressUpdater = new Runnable() {
			public final void run() {
				if (null != audioService) {
					if (null != seekBar) {
						int currentPosition = audioService.getPosition();
						if (currentPosition != -1) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.format(currentPosition));
						} else {
							seekBar.setProgress(currentPosition);
							setCurrentTime("0:00");
						}
						// Keep updating once per second while playing
						if (audioService.isPlaying()) {
							// Posting itself again with a 1000 ms delay forms a once-per-second
							// chain; the chain ends on the first run after playback stops, and
							// updateSeekBar starts a new one.
							seekBar.postDelayed(this, 1000);
						}
					}
				}
			}
		};
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives AudioService broadcasts between onStart and onStop, when it is registered and
	 * unregistered.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only react while the service plays this activity's playlist
			if (serviceHoldsPlaylist()) {
				if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.STATE");
					intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on
					// null or any other name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the pause button, starts the blinking time label and
						// resets progress to 0:00 until the service reports a position.
						case Preparing:
							if (null != audioService) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (null != blinkRunner && null != currentTimeView) {
								blinkRunner.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (null != seekBar) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop nulls seekBar, so it is looked up again in case a Stopped
							// broadcast arrives after a restart but before updateSeekBar ran.
							if (null == seekBar) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (null != seekBar) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (null != blinkRunner && null != currentTimeView) {
								blinkRunner.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Blanks a stale track title, but keeps the no-track message when that
							// is what is already shown.
							if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (null != blinkRunner && null != currentTimeView) {
								blinkRunner.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (null != blinkRunner) {
								blinkRunner.stop();
							}
							break;
						default:
							break;
					}
					// Every state change redraws all rows so per-track play state indicators match
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED".equals(action)) {
					if (null != seekBar) {
						// The position is in the same units as the seek bar maximum, which
						// updateSeekBar sets from getDuration.
						int newPosition = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.format(newPosition));
					}
				} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no-track message. A real text is blanked
					// when the service is stopped and the title does not already read no-track;
					// for example, a title left over after Stop becomes "" rather than
					// reappearing.
					if (null == nowPlayingText || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (null != audioService && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& null != statusText && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR".equals(action)) {
					// A null message leaves the current title unchanged.
					String message = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.ERROR_MESSAGE");
					if (null != message) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlists delivered by the playlist manager; PLAYLIST_SAVED is registered in onStart
	 * but matches no branch here, so it is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Playlist newPlaylist;
			if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because after the assignment below
				// isSamePlaylist would compare the service's list with the newly loaded one instead of
				// the list the service was given earlier.
				boolean audioServiceIsUsingCurrentPlaylist = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes are applied on top of whatever modes the loaded file carried,
				// so the user's last choice wins.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadShuffleMode();
				// The manager passes the playlist through a static field; when it returns null,
				// the current playlist, view and service are left as they were.
				newPlaylist = Audio188967_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// Runs after the field is replaced, so inside selectPlaylistPosition the
					// playlist field and newPlaylist are the same object.
					selectPlaylistPosition(playlist);
					refreshPlaylistView();
					// Update the play mode and repeat mode indicators in the user interface
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A loaded playlist is written back at once; an expanded one is not, because
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					// Covers the case where selectPlaylistPosition returned early because the
					// service's list differs from the new one, yet the service was playing our
					// previous list or had none.
					if (audioServiceIsUsingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (null != audioService && serviceHoldsPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (null != blinkRunner) {
							blinkRunner.stop();
						}
					}
				}
			} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServiceIsUsingCurrentPlaylist = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadShuffleMode();
				newPlaylist = Audio188967_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					selectPlaylistPosition(playlist);
					refreshPlaylistView();
					// Update the play mode and repeat mode indicators in the user interface
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (audioServiceIsUsingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when no playlist came back, so the refresh spinner never stays on
				// after an expand ends.
				stopRefreshAnimation();
			} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect, stopping the spinner.
				String playlistStatus = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS");
				if (null != playlistStatus) {
					switch (PlaylistStatus.valueOf(playlistStatus)) {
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

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the service's playback state. doInBackground returns whether any record changed, and
	 * onPostExecute then redraws the list. It reads everything through owner, and onStop cancels
	 * it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio188967 owner;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean metadataWasUpdated;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (null != owner.playlist && null != owner.cacheService) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isQueueEnabled();
				if (null != owner.audioService) {
					// The current item is taken from the service only when it plays this playlist;
					// otherwise AudioItem.empty() is compared, and isCurrent is used only together
					// with isCurrentPlaylist.
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem current = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					metadataWasUpdated = false;
					// isCancelled is checked per track, so cancel(true) from onStop ends the loop
					// between items.
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (null != item) {
							String fileUri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (owner.cacheService.containsItem(fileUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(fileUri);
								// Mark the item uncached when its file is gone
								if (cacheItem.cached && !(cacheEnabled && isFileCached(owner, fileUri))) {
									owner.cacheService.setItemCached(fileUri, false);
									metadataWasUpdated = true;
								}
								CacheItem.CacheState oldState = cacheItem.state;
								// With auto-download on, a QUEUED record restarts its download if
								// the track is cacheable and not live. Otherwise a record left
								// PLAYING or STREAMING is set to STOPPED unless it is the track
								// the service is on.
								if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLive()) {
										owner.cacheService.downloadFile(item.uri, false, false);
									}
								} else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
									owner.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
									metadataWasUpdated = true;
								}
							}
							// Reflect the service state for the current item
							if (isCurrentPlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
										metadataWasUpdated = true;
									} else {
										owner.cacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
										metadataWasUpdated = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
									metadataWasUpdated = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only check that cached files still exist
					int size = owner.playlist.size();
					metadataWasUpdated = false;
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (null != item) {
							String fileUri = item.uri;
							if (owner.cacheService.containsItem(fileUri) && owner.cacheService.getItem(fileUri).cached && !(cacheEnabled && isFileCached(owner, fileUri))) {
								owner.cacheService.setItemCached(fileUri, false);
								metadataWasUpdated = true;
							}
						}
					}
				}
			} else {
				metadataWasUpdated = false;
			}

			return new Boolean(metadataWasUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean metadataUpdated = (Boolean) result;

			// Nothing is redrawn after a cancel, or when the pass changed no record.
			if (!isCancelled() && metadataUpdated.booleanValue() && null != owner.recyclerView) {
				// Refresh the playlist to show what items are no longer cached
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onTrackSelected(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		// The group id encodes the action (1 ringtone, 2 notification sound, 3 alarm sound, 4
		// share, 6 track info) and the item id carries the track position, which
		// onContextItemSelected decodes. An invalid index gives a menu with no entries.
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry depends on hasTelephony() returning true.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return IS_DETAIL_ACTIVITY;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(TITLE);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, TOOLBAR_STYLE);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return CUSTOM_WINDOW_COLOR;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneTrack != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingRingtoneTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(final View view) {
		if (null != view) {
			switch (view.getId()) {
				case R.id.play:
					if (null != audioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (null != audioService) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (null != audioService) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (serviceHoldsPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						// Move within our own playlist when the service is not playing it
						if (null != playlist) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (serviceHoldsPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (null != playlist) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Any mode other than SEQUENTIAL counts as on, so one tap toggles between the
					// two.
					if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast
					// naming the new mode.
					Playlist.RepeatMode repeatMode = loadRepeatMode();
					switch (repeatMode) {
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
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean isHandled;
		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: // set as ringtone
					// Setting a sound needs two grants: if system settings can already be written,
					// go on to the storage-permission step, otherwise ask the user to allow
					// writing settings first. Both paths record the request code and track
					// position.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERMISSION_REQUEST_WRITE_RINGTONE_SETTINGS, index);
						} else {
							requestSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE_SETTINGS, index);
						}
					}
					break;
				case 2: // set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SETTINGS, index);
						} else {
							requestSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SETTINGS, index);
						}
					}
					break;
				case 3: // set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERMISSION_REQUEST_WRITE_ALARM_SETTINGS, index);
						} else {
							requestSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM_SETTINGS, index);
						}
					}
					break;
				case 4: // share track
					if (shareEnabled) {
						Intent intent = null;
						if (null != playlist) {
							AudioItem track = playlist.getItem(index);
							if (null != track) {
								String title = buildShareText(track);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, ActivityUtils.getAppLabel(this, appLabelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (null != intent) {
							startActivity(intent);
						}
					}
					break;
				case 6: // track info
					if (null != playlist) {
						AudioItem track = playlist.getItem(index);
						if (null != track) {
							// pendingTrack is set before showDialog, because onPrepareDialog reads
							// it to start the matching info fetch.
							track.trackType.isLive();
							pendingTrack = track;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				case 11: // cache and play
					if (null != playlist) {
						AudioItem track = playlist.getItem(index);
						if (null != track && track.isCacheable() && !track.trackType.isLive()) {
							// A bound cache service downloads directly with autoplay on; without
							// one, a DOWNLOAD intent with AUTOPLAY true starts the cache service.
							if (cacheService != null) {
								cacheService.downloadFile(track.uri, false, true);
							} else {
								Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", track.uri);
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // download
					if (null != playlist) {
						AudioItem track = playlist.getItem(index);
						if (null != track && track.isCacheable() && !track.trackType.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(track.uri, false, false);
								// The break skips the intent path once the bound service has taken
								// the download.
								break;
							}
							Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", track.uri);
							intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13: // cancel download
					if (null != playlist && null != cacheService) {
						AudioItem track = playlist.getItem(index);
						if (null != track) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14: // play
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause is sent only when the service holds this playlist and the menu's track
					// is the current one.
					if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17: // stop
					if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18: // clear cached size
					if (null != audioService && null != playlist) {
						boolean refresh;
						// For the playing track the service seeks to 0 before its recorded cache
						// size is zeroed. The list is redrawn whenever that branch ran, or when
						// the cache service could zero the size of another track.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (null != cacheService) {
								cacheService.setItemSize(playlist.getUri(index), 0);
							}
							refresh = true;
						} else if (null != cacheService) {
							cacheService.setItemSize(playlist.getUri(index), 0);
							refresh = true;
						} else {
							refresh = false;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete cached file
					if (null != playlist) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
								// The break skips the DELETE intent once the bound cache service
								// deleted the file itself.
								break;
							}
							Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
					break;
				default:
					// Returns the superclass result directly, skipping the isHandled = true that
					// follows the switch.
					return super.onContextItemSelected(item);
			}
			isHandled = true;
		} else {
			isHandled = super.onContextItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		// Order matters: the controls must be inflated and wired before any broadcast or
		// connection looks them up, and the recycler and layout manager must exist before the
		// playlist is built and shown.
		super.onCreate(icicle);
		setToolbarTitle(TITLE);

		final ViewStub viewStub = findViewById(R.id.music_controls);
		if (null != viewStub) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the stub does not override the id of the inflated root, so the root keeps
			// the id the music_controls layout gives it.
			viewStub.setInflatedId(View.NO_ID);

			View inflatedView = viewStub.inflate();
			if (null == inflatedView) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (null == playButton) {
			playButton = findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = findViewById(R.id.prev);
		if (null != previousButton) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// recyclerView is used without null checks elsewhere, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved. The label id is read once and used for the fallback share text.
		if (appLabelId == -1) {
			appLabelId = ActivityUtils.getAppLabelId(this);
		}

		boolean restoringTrackInfo;
		if (null != icicle) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingTrack = icicle.getParcelable("GettingTrackInfo");
			// Track info is being restored when a fetch was in progress (pendingTrack saved) or
			// the dialog was showing.
			restoringTrackInfo = null != pendingTrack ? true : showingTrackInfo;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		refreshOnResume = false;
		// When the manager is already loading or expanding, no new request is started; this
		// instance waits for its broadcast and only restores flags and the spinner.
		if (!Audio188967_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio188967_track_types, R.array.Audio188967_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload at once while track info is shown, else accept a day-old playlist
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				// A non-expandable playlist is built in place from the four resource arrays, with
				// no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_RELATIVE_FOLDER;
				expander = expander.addTracks(this, R.array.Audio188967_track_files, R.array.Audio188967_track_titles, R.array.Audio188967_track_descriptions, R.array.Audio188967_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation, these flags already came from the bundle, so they are recomputed
			// only on a fresh start.
			if (null == icicle) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio188967_track_types, R.array.Audio188967_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio188967_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the accent color from the toolbar theme; the swatch
		// callback later passes a real color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case PROGRESS_DIALOG:
				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog) dialog;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							// removeDialog drops the managed instance so the next showDialog
							// builds a fresh one and runs onPrepareDialog with new state.
							removeDialog(PROGRESS_DIALOG);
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
	public boolean onCreateOptionsMenu(final Menu optionsMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
		if (shareMenuEnabled) {
			MenuItem menuItem = optionsMenu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = optionsMenu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, optionsMenu, false);
	}

	@Override
	protected void onDestroy() {
		// The service binding already ended in onStop; here the info fetch is cancelled and the
		// service reference dropped.
		super.onDestroy();
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isHandled = true;

		switch (item.getItemId()) {
			case R.id.share:
				String title = "";
				// A prepared service supplies the now-playing title, and the track URI is appended
				// after a space when the item has a display URL. Without a prepared service, our
				// playlist's current item is used through buildShareText.
				if (null != audioService && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.hasDisplayUrl()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					title = buildShareText(playlist.getCurrentItem());
				}
				// Empty text at this point, for example with no prepared service and no current
				// track, becomes the listening-to line with the app label.
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ActivityUtils.getAppLabel(this, appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			case R.id.stop:
				if (null != audioService) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				// Scroll position and current track are saved before the playlist is rebuilt, so
				// refreshPlaylistView can restore them.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				// isHandled stays false so the superclass also receives the item after the mode is
				// applied.
				isHandled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; otherwise they go to
				// the superclass.
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					isHandled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				isHandled = false;
				break;
		}

		if (!isHandled) {
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && null != trackInfoView) {
				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				// Example: showTrackInfo always sets artist, album and year to "", so these three
				// sections are hidden and only title, stream status and description can appear.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
						if (null != scroller) {
							// Posted so the scroll runs after layout, when the text has a height;
							// trackInfoScrollY is 0 for a new dialog or the value saved before
							// recreation.
							scroller.post(new Runnable() {
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// The fetch depends on the track kind: live streams use MetadataFetchTask, assets use
			// AssetTrackInfoTask on an opened descriptor, and other tracks use FileInfoTask on the
			// URI. Each path ends in showTrackInfo.
			final AudioItem track = pendingTrack;
			if (null != track) {
				if (track.trackType.isLive()) {
					// Example: stream A returns no metadata, so lastBadHtml becomes A; the next
					// info request for A skips the fetch and shows the dialog with empty metadata.
					if (differsFromLastBad(track.uri)) {
						pendingTrack = track;
						MetadataFetchTask.ResultCallback listener = new MetadataFetchTask.ResultCallback() {
							public final void onMetadata(TrackMetadata metadata) {
								// Remember streams that returned no metadata so they are not fetched again
								if (null == metadata || metadata == TrackMetadata.empty()) {
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, metadata);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, TrackMetadata.empty());
					}
				} else {
					pendingTrack = track;
					TrackInfoCallback listener = new TrackInfoCallback() {
						public final void onTrackInfo(TrackInfo metaData) {
							// The TrackInfo result is not used; non-live tracks always show title
							// and description with empty metadata.
							showTrackInfo(track, TrackMetadata.empty());
						}
					};
					if (track.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							// Assets are stored below the playlist folder
							String trackUri = track.uri;
							String folder = playlist != null ? playlist.folder : PLAYLIST_RELATIVE_FOLDER;
							// With a folder "F" and track "a.mp3" this opens asset "F/a.mp3"; a
							// null or empty folder opens "a.mp3" as is.
							String trackFileName = null != folder && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (null != handler) {
								handler.post(new Runnable() {
									public final void run() {
										showTrackInfo(track, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{track.uri});
					}
				}
			} else if (null != handler) {
				handler.post(new Runnable() {
					public final void run() {
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu optionsMenu) {
		MenuItem menuItem;
		SubMenu subMenu;

		menuItem = optionsMenu.findItem(R.id.shuffle_mode);
		if (null != menuItem) {
			subMenu = menuItem.getSubMenu();
			if (null != subMenu) {
				menuItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = optionsMenu.findItem(R.id.repeat_mode);
		if (null != menuItem) {
			subMenu = menuItem.getSubMenu();
			if (null != subMenu) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(menuItemId);
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(optionsMenu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_RINGTONE_SETTINGS:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_WRITE_NOTIFICATION_SETTINGS:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_WRITE_ALARM_SETTINGS:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus playlistStatus = Audio188967_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (null != pendingTrack) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (null != scroller) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the audio service once
		if (!serviceBound && !serviceStarting) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceStarting = true;
			Intent startIntent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Register receiver for AudioService broadcasts
		if (null == audioServiceReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Register for broadcasts from playlist manager
		if (null == playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Before the connection arrives audioService may be null, and updateSeekBar then just
		// disables the bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio188967_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The service keeps playing but is no longer bound
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int foregroundColor) {
		// -1 means no toolbar color is available, so the control bar keeps its background; the
		// foreground color is still passed on.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (null != layout) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Builds the share text for a track
	private String buildShareText(final AudioItem audioItem) {
		// Example: title "Song", artist "A", no album, year "1990" gives "Song (A, 1990)", then
		// the URI if it has a display URL, all wrapped in the listening-to string. A track without
		// a title uses its URI, and a null item or empty result returns "".
		boolean includeArtist;
		boolean includeAlbum;
		boolean includeYear;
		String artist;
		String album;
		String year;
		String title = "";

		if (null != audioItem) {
			title = audioItem.title;
			if (null != title && title.length() > 0) {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				includeArtist = artist != null && artist.length() > 0;
				includeAlbum = album != null && album.length() > 0;
				includeYear = year != null && year.length() > 0;
				if (includeArtist || includeAlbum || includeYear) {
					title += " (";
					if (includeArtist) {
						title += artist;
						if (includeAlbum) {
							title += ", " + album;
						}
						if (includeYear) {
							title += ", " + year;
						}
					} else if (includeAlbum) {
						title += album;
						if (includeYear) {
							title += ", " + year;
						}
					} else if (includeYear) {
						title += year;
					}
					title += ")";
				}

				if (audioItem.hasDisplayUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				if (null != audioItem.uri && audioItem.uri.length() > 0) {
					title = audioItem.uri;
				} else {
					title = "";
				}
			}
		}

		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	private boolean canWriteSettings() {
		// Writing system settings became a runtime grant in API 23; earlier versions always allow
		// it.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE, as on devices without a phone radio, counts as no telephony; a
		// missing manager counts as having it.
		return (null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void requestRingtonePermission(final int permissionRequest, final int trackIndex) {
		// Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. With the permission
		// already held, the sound is set at once and pending values cleared; otherwise the system
		// request is made, after a rationale dialog when Android suggests one, and its result
		// arrives in onRequestPermissionsResult.
		pendingPermissionRequest = permissionRequest;
		// pendingRingtoneTrack carries the playlist position of the chosen track, not a
		// RingtoneManager type. The request code in pendingPermissionRequest picks the type later.
		// -1 in both fields means nothing is pending.
		pendingRingtoneTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissionArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// The request code comes from the field, which still holds
								// permissionRequest while the rationale dialog is open.
								ActivityCompat.requestPermissions(Audio188967.this, permissionArray, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneTrack = -1;
					}
				});
			} else {
				String[] permissionArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissionArray, permissionRequest);
			}
		} else {
			switch (permissionRequest) {
				case PERMISSION_REQUEST_WRITE_RINGTONE_SETTINGS:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_WRITE_NOTIFICATION_SETTINGS:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_WRITE_ALARM_SETTINGS:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneTrack = -1;
		}
	}

	private void requestSettingsPermission(final int permissionRequest, final int trackIndex) {
		// First step when settings cannot be written: after the user agrees, opens the system
		// screen that grants this package write access, and onActivityResult then resumes with
		// code 50.
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The settings action constant is missing below API level 23
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.gartalio.lengkap.lagu.duet.roma.irama");
						intent.setData(uri);
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(final DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneTrack = -1;
			}
		});
	}

	private void startRefreshAnimation() {
		// Without the refresh item, for example before the options menu is built, the request is
		// recorded in progressWhenReady instead.
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	void stopRefreshAnimation() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	private void setCurrentTime(final String time) {
		// The view is looked up lazily because onStop clears some cached views and the controls
		// come from a ViewStub.
		if (null == currentTimeView) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (null == totalTimeView) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(time);
		}
	}

	private void playTrackAt(final int index) {

		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (null != adapter) {
			audioItem = adapter.getItem(index);
		}
		if (null != audioItem && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing trackTitleView makes updateSeekBar reload the title from the service, since
			// it sets the title only when this view is null.
			trackTitleView = null;

			// startService has already run, so binding only reconnects when the activity was not
			// bound; otherwise the seek bar is redrawn right away.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void savePlaylist() {
		// The playlist is placed in the manager's static slot before the SAVE intent, so the
		// manager finds it when it handles the action.
		Intent saveIntent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.action.SAVE", null, this, Audio188967_PlaylistManager.class);
		saveIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Audio188967_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void savePlaylistState() {

		if (null != layoutManager) {
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == RecyclerView.NO_POSITION) {
				currentPosition = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREFERENCES_PLAYLIST_POSITION, currentPosition);
					if (null != playlist) {
						editor.putString(PREFERENCES_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREFERENCES_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelHandler) {
		// One listener serves both buttons; callers tell them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	private void showToast(final String message) {

		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isFileCached(final Audio188967 owner, final String fileUri) {
		// Static and given the owner because CacheSyncTask calls it from its background thread
		// through its owner field. Without a cache service or with an empty URI the result is
		// false.
		return owner.cacheService != null && fileUri != null && fileUri.length() > 0 && new File(owner.cacheService.getFilePath(fileUri)).exists();
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFERENCES_REPEAT_MODE, repeatMode.name());
				preferencesEditor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREFERENCES_PLAY_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Fall back to the playlist, the service or the default
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = DEFAULT_PLAYLIST_MODE;
			}
		}

		return shuffleMode;
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {

		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (null != imageButton) {

			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {

		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameOrder reports that it does not
				// match ours. Ours was already shuffled above.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		// Update the play mode indicator in the user interface
		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFERENCES_PLAY_MODE, shuffleMode.name());
				preferencesEditor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {

		// Same lookup as loadShuffleMode: the fallbacks apply only when no preferences object is
		// returned, and an unknown stored name makes valueOf throw.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREFERENCES_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = DEFAULT_REPEAT_MODE;
			}
		}
		return repeatMode;
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {

		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (null != imageView) {

			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only while playing and the service
		// holds this playlist; for example, if the service plays another playlist, play is shown.
		boolean showPause;

		showPause = isPlaying && serviceHoldsPlaylist();
		if (null == playButton) {
			playButton = findViewById(R.id.play);
		}
		if (null != playButton) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean serviceHoldsPlaylist() {

		return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void applyThemeColors(int foregroundColor) {

		if (foregroundColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
			}
		} else {
			accentColor = foregroundColor;
		}
		inactiveColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
		}

		ImageView button = findViewById(R.id.play);
		if (null != button) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.pause);
		if (null != button) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		button = findViewById(R.id.prev);
		if (null != button) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.next);
		if (null != button) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (null != button) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_repeat);
		if (null != button) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = findViewById(R.id.time_total);
		if (null != totalTimeText) {
			totalTimeText.setTextColor(accentColor);
		}
	}

	// Returns the label for a RingtoneManager.TYPE_ value
	private String ringtoneTypeLabel(final int ringtoneType) {
		// Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
		// IllegalArgumentException.
		String message;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				message = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				message = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				message = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return message;
	}

	private void setRingtoneFromItem(final int position, final int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (null != playlist) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (null != audioItem) {
					if (audioItem.trackType.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String title) {

		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	void refreshPlaylistView() {

		if (null != recyclerView) {
			if (null == recyclerView.getAdapter()) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188967));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (null != adapter) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int currentPosition = settings.getInt(PREFERENCES_PLAYLIST_POSITION, 0);
				if (null != layoutManager) {
					layoutManager.scrollToPosition(currentPosition);
				}
			}
			if (refreshOnResume && null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				refreshOnResume = false;
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Hands the new playlist to the audio service, keeping the position of the track it is playing
	private void selectPlaylistPosition(Playlist newPlaylist) {

		// clearMatchCache runs before the comparisons. If the service's list is the same object as
		// ours, only the state is copied; if it is another playlist, the method returns without a
		// hand-off. Otherwise the service's current track is found in the new list by item, then
		// by URI; for example, a track at 5 in the old list and 3 in the new one becomes index 3.
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.clearMatchCache();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetaData) {

		trackInfoTask = null;
		pendingTrack = null;
		if (null != handler) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					// With metadata, the title gains the stream title after a blank line, and the
					// stream status section lists online state, listeners, peak, maximum and
					// bitrate, one per line. Without metadata, the title is the track title and
					// the status section is empty.
					if (null != trackMetaData && trackMetaData != TrackMetadata.empty()) {
						String delimiter = System.getProperty("line.separator");
						if (trackMetaData.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title + delimiter + delimiter + trackMetaData.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = trackMetaData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast += delimiter + getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetaData.currentListeners), Integer.valueOf(trackMetaData.uniqueListeners));
						trackInfoShoutcast += delimiter + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetaData.peakListeners));
						trackInfoShoutcast += delimiter + getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetaData.maxListeners));
						trackInfoShoutcast += delimiter + getString(R.string.metadata_bitrate, Integer.valueOf(trackMetaData.bitrate));
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					differsFromLastBad(audioItem.uri);
				}
			});
		}
	}

	private boolean differsFromLastBad(final String fileUri) {
		// A null URI returns false, so the live branch in onPrepareDialog shows empty info without
		// fetching.
		return null != fileUri && !fileUri.equals(lastBadHtml);
	}

	private void startPlaylistLoad(final long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist.
		Intent loadIntent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.action.LOAD", null, this, Audio188967_PlaylistManager.class);
		loadIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		loadIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		// Seeds the manager's static slot with a playlist built without addTracks, carrying
		// folder, modes and owner class, and passes the four resource array ids for it to expand.
		// The spinner runs until the EXPANDED or ERROR broadcast stops it.
		Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188967_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_RELATIVE_FOLDER;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio188967_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188967_track_files);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188967_track_titles);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188967_track_descriptions);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188967_track_types);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void updateSeekBar() {

		seekBar = findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != audioService && serviceHoldsPlaylist()) {

				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (null == trackTitleView) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Keep updating once per second while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						// fromUser filters out setProgress calls made by the updater and
						// receivers, so only a drag seeks; the label follows the drag even when
						// the service plays another playlist.
						if (fromUser && null != audioService) {
							if (serviceHoldsPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
}

/*
 * An Android activity that lists a fixed set of audio tracks, drives a bound playback service, and
 * lets the user set a track as ringtone, notification or alarm sound, share it, or view its
 * details. In onCreate it either builds the playlist straight from resource arrays or asks a
 * playlist manager service to load or expand a saved one; that service answers with broadcasts
 * that PlaylistManagerReceiver handles by swapping the new playlist into the list and the player.
 * Playback commands reach the player as intents passed to startService, while state comes back
 * through the bound service reference and the broadcasts handled by AudioServiceReceiver. Shuffle
 * and repeat choices live in shared preferences and are copied onto both the activity's and the
 * service's playlist. onStart binds the player and registers the receivers, and onStop unbinds,
 * unregisters and drops the cached views, so those pieces are expected to be used between the two
 * calls.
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

import com.gartalio.lengkap.lagu.duet.roma.irama.AudioService.PlaybackState;
import com.gartalio.lengkap.lagu.duet.roma.irama.CacheItem.CacheState;
import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.AdvanceReason;
import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.PlaylistExpander;
import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.PlaylistSource;
import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.RepeatMode;
import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.ShuffleMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Registered as the click listener for the player controls and as PlaylistAdapter's tap and
 * long-press listener, so button presses, row taps and row context menus all arrive in this class.
 */
public class Audio188971 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * set-as-sound request that was waiting on that permission.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These three values serve both as permission request codes and as the kind of sound to set;
	 * handleStoragePermission and onRequestPermissionsResult map each one to a RingtoneManager
	 * type.
	 */
	private static final int REQUEST_AUDIO_PERMISSIONS_RINGTONE_ID = 1;
	private static final int REQUEST_AUDIO_PERMISSIONS_NOTIFICATION_SOUND_ID = 2;
	private static final int REQUEST_AUDIO_PERMISSIONS_ALARM_SOUND_ID = 3;
	/**
	 * Preferences file holding shuffle and repeat mode; list position and player state go to the
	 * activity's own preferences from getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity"; //$NON-NLS-1$
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE"; //$NON-NLS-1$
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE"; //$NON-NLS-1$
	/**
	 * File names handed to the playlist manager and to the cache service when they load or save.
	 */
	private static final String PLAYLIST_FILENAME = "Audio188971_playlist.json"; //$NON-NLS-1$
	private static final String CACHE_FILENAME = "Audio188971_cache.dat"; //$NON-NLS-1$
	private static final String PREF_PLAYER_STATE = "playerState"; //$NON-NLS-1$
	protected static final String PREF_CURRENT_TRACK = "currentTrack"; //$NON-NLS-1$
	/**
	 * Ids of the managed dialogs: the wait dialog stays up while track details are fetched, then
	 * showTrackInfo swaps it for the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_WAIT = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo"; //$NON-NLS-1$
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html"; //$NON-NLS-1$
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; //$NON-NLS-1$
	private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady"; //$NON-NLS-1$
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction"; //$NON-NLS-1$
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable"; //$NON-NLS-1$
	private static final String KEY_STATUS_TEXT = "StatusText"; //$NON-NLS-1$

	// context menu groups
	private static final int RINGTONE_GROUP = 1;
	/**
	 * Context menu group ids; onContextItemSelected switches on the group and takes the list
	 * position from the menu item id.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int CACHE_STREAM_CONTEXT_GROUP = 11;
	private static final int CACHE_DOWNLOAD_CONTEXT_GROUP = 12;
	private static final int CACHE_CANCEL_CONTEXT_GROUP = 13;
	private static final int PLAY_NOW_NORMAL_PLAYLIST_GROUP = 14;
	private static final int PLAY_NOW_SHUFFLE_PLAYLIST_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESTART_GROUP = 18;
	private static final int CACHE_REMOVE_CONTEXT_GROUP = 19;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.NavigationHelper parentNavigation = new AndromoActivity.NavigationHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist shown in the list; it may be replaced by the service's own instance when the
	 * player connects, or by a loaded or expanded playlist from the manager.
	 */
	private Playlist playlist;
	/**
	 * Set when the player connection comes up and cleared in onDestroy; code that uses it checks
	 * for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The trackInfo fields hold the content of the details dialog so that onPrepareDialog can fill
	 * it and the bundle can carry it across a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URI of the last live stream whose lookup gave no status; isNewBadHtml compares against it so
	 * that stream is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched; fetch callbacks compare it by identity and drop
	 * results once it has been cleared or replaced.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	private CacheBinding cacheCallback;

	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * True when the track resource arrays call for expansion by the playlist manager; it gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the player connection and refreshPlaylistView start playback at track 0 and then
	 * clear the flag; onCreate resets it to false.
	 */
	private boolean refreshAfterRestore;

	/**
	 * Connection to the player service; besides recording the service, it reconciles which
	 * playlist instance both sides use and refreshes the controls.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object, which is how the activity
			// calls it directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// Restarts the blinking elapsed time when the player is paused on this screen's
			// playlist, or when no playlist is built yet.
			if (audioService.getPlaybackState() == PlaybackState.Paused
					&& (playlist == null || isPlayingCurrentPlaylist())) {
				if (blinkTask != null) blinkTask.start();
			}

			if (playlist != null && audioService != null) {
				// get playlist from audio service
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks receives ours with start index 0 and autoplay off, so
				// the hand-over alone does not start playback.
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					// the service has no tracks yet, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// the service already runs this playlist, so
					// adopt its instance
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService
								.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) adapter.setPlaylist (servicePlaylist);
					}
				}

				// Starting at track 0 here handles a restore that asked for playback before the
				// player was connected.
				if (refreshAfterRestore) {
					playTrackAt(0);

					refreshAfterRestore = false;
				}
			}

			// Indicators are redrawn from the stored preferences, not from the service's playlist.
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service; on connect it loads the cache file so item states can be
	 * queried.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.loadCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache callback is dropped along with the connection.
			cacheCallback = null;
		}
	};
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private int toolbarBackgroundColor;
	/**
	 * -1 means the app label id has not been looked up yet; onCreate fills it once.
	 */
	int appLabelId = -1;
	/**
	 * pendingRingtoneType and pendingItemPosition carry a set-as-sound request across the
	 * permission dialogs and the settings screen; -1 in either means no request is waiting.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemPosition = -1;
	
	private View trackInfoView;
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * shows the spinner once the refresh item has been created.
	 */
	private boolean progressPending;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors from the toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBindPending covers the time between bindService and the connection callback, so
	 * onStart does not bind twice and onStop unbinds in either state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * Switches for the per-track context menu entries and the share action; onCreateTrackMenu and
	 * onContextItemSelected both check them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuItemEnabled = true;

	private MenuItem refreshMenuItem;
	/**
	 * Flips on each blink tick to alternate the elapsed-time view between visible and invisible.
	 */
	private boolean blinkOn = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Runnable driven by the blink timer; while playback is paused it makes the elapsed time
	 * flash, and the Playing, Preparing and Stopped broadcasts stop it and leave the view visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotationValue = -1;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Builds the share text from title, album, artist and year. Example: title "Song", album "",
	 * artist "Ann", year "1999" gives "Song (Ann, 1999)"; adding album "Hits" gives "Song (Hits,
	 * Ann, 1999)". Web URIs are appended after a space. An item with no title falls back to its
	 * URI. A non-empty result is passed through the listening_to format.
	 */
	private String formatNowPlaying(AudioItem item) {
		String candidate = ""; //$NON-NLS-1$
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				candidate = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveAlbum || haveArtist || haveYear) {
					candidate += " ("; //$NON-NLS-1$
					if (haveAlbum) {
						candidate += album;
						if (haveArtist) {
							candidate += ", "; //$NON-NLS-1$
							candidate += artist;
						}
						if (haveYear) {
							candidate += ", "; //$NON-NLS-1$
							candidate += year;
						}
					} else if (haveArtist) {
						candidate += artist;
						if (haveYear) {
							candidate += ", "; //$NON-NLS-1$
							candidate += year;
						}
					} else if (haveYear) {
						candidate += year;
					}
					candidate += ")"; //$NON-NLS-1$
				}

				// The display URL is appended even when a title and details are present, separated
				// by one space.
				if (item.hasDisplayUrl()) {
					if (candidate.length() > 0) candidate += " "; //$NON-NLS-1$
					candidate += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				candidate = item.uri;
			}
		}
		// An empty result stays empty rather than being wrapped, so callers can substitute the app
		// label text.
		return candidate.length() > 0 ? getString(R.string.listening_to, candidate) : "";
	}

	/**
	 * Records the request first so the permission callbacks can find it, then asks for
	 * write-storage permission, with an explanation dialog when the system says one is due. The
	 * request code passed to the system is the sound type, which is how onRequestPermissionsResult
	 * knows which sound to set. When the permission is already held it sets the sound at once and
	 * clears the pending request.
	 */
	private void handleStoragePermission(int ringtoneType, final int itemPosition) {
		pendingRingtoneType = ringtoneType;
		pendingItemPosition = itemPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
			) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType equals ringtoneType at this point, since the
								// field was just assigned from it.
								ActivityCompat.requestPermissions (
									Audio188971.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any answer but OK clears the pending request so a later
								// permission result cannot act on a stale position.
								pendingRingtoneType = -1;
								pendingItemPosition = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingItemPosition = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType);
			}
		} else {
			// Values other than the three request ids do nothing but still clear the pending
			// request.
			switch (ringtoneType) {
			case REQUEST_AUDIO_PERMISSIONS_RINGTONE_ID:
				setItemAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_AUDIO_PERMISSIONS_NOTIFICATION_SOUND_ID:
				setItemAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_AUDIO_PERMISSIONS_ALARM_SOUND_ID:
				setItemAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and
	 * NOT_LOADED starts an expansion.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.action.LOAD", //$NON-NLS-1$
				null,
				Audio188971.this,
				Audio188971_PlaylistManager.class);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); //$NON-NLS-1$
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); //$NON-NLS-1$
		startService (intent);
	}

	/**
	 * Clears the fetch task and request item at once, then posts to the UI handler the work of
	 * filling the trackInfo fields and swapping the wait dialog for the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null)
			uiHandler.post (new Runnable () {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_WAIT);
					// TrackMetadata.empty() is compared by identity and counts as having no data,
					// like null.
					boolean haveInfo = (metadata != null && metadata != TrackMetadata.empty());
					if (haveInfo) {
						String newline = System.getProperty("line.separator"); //$NON-NLS-1$
						if (metadata.getStreamTitle().length() > 0) {
							// The stream title goes after a blank line; for example title "Radio"
							// with stream title "News" gives "Radio", an empty line, then "News".
							trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// The status line reads online for any non-zero value of the online field,
						// otherwise offline; listener counts and bitrate follow on their own
						// lines.
						sb.append(metadata.online != 0 ?
							getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
							.append(newline);
						sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
							.append(newline)
							.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
							.append(newline)
							.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
							.append(newline)
							.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = ""; // $NON-NLS-1$
					}

					// Artist, album and year are cleared for every item, so onPrepareDialog hides
					// those sections; the dialog shows title, stream lines and description.
					trackInfoArtist = ""; // $NON-NLS-1$
					trackInfoAlbum = ""; // $NON-NLS-1$
					trackInfoYear = ""; // $NON-NLS-1$
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A stream whose lookup gave no status is not fetched again.
					if (item.trackType.isLive() && !haveInfo) {
						lastBadHtml = item.uri;
					}
				}
			});
	}

	/**
	 * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any other
	 * mode reset the shuffle icon and apply the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, reshuffling where
	 * needed, then redraws the indicator, stores the mode and shows the optional message.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist()
			: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's copy is reshuffled only when there is no local playlist or
			// hasSameOrder reports that its order differs from the one just shuffled here.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null
					|| !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Stored under PREF_PLAYLIST_MODE so getShuffleModePref returns the new mode; commit
		// writes synchronously before the toast.
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the active tint, OFF
	 * and any other mode the inactive one.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service receives the mode through its setter while the local playlist's field is set
	 * directly; the indicator, stored preference and optional toast follow as for shuffle.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; backing
	 * out of the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The passed flag is combined with isPlayingCurrentPlaylist, so when the player is busy with
	 * another playlist the Play button shows. Exactly one of Play and Pause is visible once both
	 * views are found.
	 */
	private void updatePlayPauseButtons(boolean currentPlaylistIsPlaying) {
		currentPlaylistIsPlaying = (currentPlaylistIsPlaying
				&& isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI or for the URI that last gave no metadata; true otherwise, which lets
	 * the fetch go ahead.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = (html != null
				&& !html.equals(lastBadHtml));

		return result;
	}

	// true when the cache service knows a local file for this URI and it still exists
	private boolean fileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Records the request and asks the user to allow system settings changes; OK opens the system
	 * screen for this package, whose result comes back to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS, where the storage permission step continues.
	 */
	private void requestSettingsPermission(final int ringtoneType, final int itemPosition) {
		pendingRingtoneType = ringtoneType;
		pendingItemPosition = itemPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gartalio.lengkap.lagu.duet.roma.irama")); //$NON-NLS-1$
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingItemPosition = -1;
				}
			});
	}

	/**
	 * One Toast is created lazily and reused, so each new message replaces the text of the same
	 * toast; empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the active color comes from the primary text color of the toolbar theme, if the
	 * theme attribute is set; otherwise the given value is used. The inactive color starts equal
	 * to the active one and is replaced by the theme's secondary text color when that theme
	 * exists.
	 */
	private void applyThemeColors(int color) {
		int themeId;
		if (color == -1) {
			themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));


			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils
				.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
		}

		// Transport buttons and time texts get the active color; shuffle and repeat get the
		// inactive one until their update methods retint them.
		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(activeColor);
		}

		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream, and, for ringtones, that the device has a phone radio; any
	 * failure shows a toast. Otherwise SetRingtoneService is started with the item, the playlist
	 * folder and the sound type.
	 */
	private void setItemAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// properties are all valid, start service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_FOLDER", playlist.folder); //$NON-NLS-1$
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_TYPE", type); //$NON-NLS-1$
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and kept; onStop does not clear this one.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the current index, hands the playlist to the service with autoplay off and sends the
	 * play action with the track index. If the adapter has no item at that position nothing is
	 * sent, although the index has already moved.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();

		AudioItem item = null;
		if (adapter != null) item = adapter
				.getItem(position);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX", position); //$NON-NLS-1$
			startService (intent);

			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text, since it sets the title only when this view is null.
			trackTitleView = null;

			// Binding with the same intent when not yet bound; the pending flag keeps onStart from
			// binding a second time before the connection arrives.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns "audio_event": the lowercased type name plus a fixed suffix.
	 */
	private static String buildEventKey() {
		String typeName;
		typeName = "Audio".toLowerCase(); //$NON-NLS-1$
		typeName += "_event"; //$NON-NLS-1$
		String eventKey = typeName.toString();
		return eventKey;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only the three sound types.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException ("Invalid type: " + type); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * The text is also stored in statusText, which is saved in the bundle and compared by
	 * AudioServiceReceiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes a playlist built from the folder, modes and owner class through the manager's
	 * static slot, then sends the ids of the track resource arrays so the manager fills it and
	 * saves it once expanded. The refresh spinner stays until PLAYLIST_EXPANDED or an expansion
	 * error hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.action.EXPAND", //$NON-NLS-1$
				null, getApplicationContext(), Audio188971_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.folder = "Audio188971/playlist_663724_341420_188971"; //$NON-NLS-1$
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.ownerClassName = getClass().getName();
		Audio188971_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID", //$NON-NLS-1$
				R.array.Audio188971_track_files);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID", //$NON-NLS-1$
				R.array.Audio188971_track_titles);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", //$NON-NLS-1$
				R.array.Audio188971_track_descriptions);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID", //$NON-NLS-1$
				R.array.Audio188971_track_types);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); //$NON-NLS-1$
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$
		startService (intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first call and swaps the playlist into it afterwards, then scrolls to
	 * the saved listIndex, 0 when none is stored.
	 */
	void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio188971));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) adapter.setPlaylist (playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0); //$NON-NLS-1$

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// After a restore, play from track 0 when the player is stopped, or when it is paused
			// on a different playlist; a player busy with this playlist is left alone.
			if (refreshAfterRestore && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();
				boolean isSamePlaylist = playlist
						.isSamePlaylist (servicePlaylist);
				boolean serviceStopped = audioService.isStopped();
				boolean servicePaused = audioService.isPaused();

				if (serviceStopped || (servicePaused && !isSamePlaylist)) {
					// play from the beginning of the list
					playTrackAt(0);
				}
				refreshAfterRestore = false;
			}
		}
	}

	/**
	 * The stored name defaults to OFF when the key is missing; valueOf throws on a name that is no
	 * RepeatMode. The fallback chain below runs only when getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatModePref() {
		RepeatMode result = null;

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString(PREF_REPEAT_MODE,
					RepeatMode.OFF.name());
			result = RepeatMode.valueOf(modeName);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same shape as the repeat lookup: default SEQUENTIAL, valueOf throws on an unknown name, and
	 * the fallback runs only without a preferences object.
	 */
	private ShuffleMode getShuffleModePref() {
		ShuffleMode result = null;

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString(PREF_PLAYLIST_MODE,
					ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(modeName);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index; nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaylistPosition() {
		int listIndex = 0;

		if (layoutManager != null) {
			int position = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (position != RecyclerView.NO_POSITION)
				listIndex = position;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex); //$NON-NLS-1$
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the player is set and its playlist is the same as the one shown; the
	 * controls, seek bar and broadcast handling all depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));

	}

	/**
	 * Below API 23 there is no separate settings permission, so the check passes at once.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this));
	}

	/**
	 * A missing telephony service counts as having a radio; only an explicit PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null
			|| telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Without a menu item the request is remembered in progressPending and applied by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the pending request even when the menu item does not exist yet.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar each time and disables it unless this screen's playlist is loaded in
	 * the player. When the player is prepared it sets max to the duration, fills position and
	 * times, where -1 means unknown and shows "0:00", and schedules progressUpdater while playing.
	 * The listener seeks only for this playlist but updates the time text for any user drag.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled only when the cached view is null, as after playTrackAt
					// or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int trackTime = audioService.getPosition();
					if (trackTime != -1) {
						seekBar.setProgress(trackTime);
						setCurrentTimeText(TimeFormatter.format(trackTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00"); //$NON-NLS-1$
					}
					int totalTime = audioService
							.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Polls the player every 1000 ms while it reports playing and stops rescheduling once it does
	 * not; updateSeekBar restarts it, for example on the Playing broadcast.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int trackTime = audioService.getPosition();
				if (trackTime != -1) {
					seekBar.setProgress(trackTime);
					setCurrentTimeText(TimeFormatter.format(trackTime));
				} else {
					seekBar.setProgress(trackTime);
					setCurrentTimeText("0:00"); //$NON-NLS-1$
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The manager reads the playlist from its static slot, so that is set before the save intent
	 * is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.action.SAVE", //$NON-NLS-1$
				null, this, Audio188971_PlaylistManager.class);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); //$NON-NLS-1$
		Audio188971_PlaylistManager.setCurrentPlaylist(playlist);
		startService (intent);
	}

	// hands a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist incomingPlaylist) {
		// If the service holds a different object for the same playlist, the index of its current
		// track is carried over: its own index while that still points at the playing item,
		// otherwise a search of the incoming list by item and then by URI. For example, if the
		// service plays the item at index 3 and that item sits at index 5 in the incoming list,
		// the incoming index becomes 5.
		if (audioService != null && incomingPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearMatchCache();
				// When the service already uses the activity's instance, no index is carried over;
				// only the playback state is copied.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(incomingPlaylist)) {
						// A service playing a different playlist keeps it and does not receive the
						// incoming one.
						return;
					}
					int oldIndex = servicePlaylist.getCurrentIndex();
					if (oldIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(oldIndex),
									audioService.getCurrentItem())) {
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							oldIndex = incomingPlaylist.indexOf(newItem);
							if (oldIndex == -1) {
								oldIndex = incomingPlaylist.indexOfUri(newItem.uri);
							}
						} else {
							oldIndex = -1;
						}
					}
					// An index of -1, or one outside the incoming list, leaves its current index
					// unchanged.
					if (incomingPlaylist.isValidIndex(oldIndex)) {
						incomingPlaylist.setCurrentIndex(oldIndex);
					}
				}
				incomingPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service that had no playlist simply receives the incoming one with start index 0.
			audioService.setPlaylist(incomingPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, as for a row without a valid position, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			String eventKey = buildEventKey();
			String itemKey;
			itemKey = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Menu items use the list position as their id so onContextItemSelected knows the row. A track
	 * without an item gets a generic header and no info entry; the ringtone entry also needs a
	 * phone radio.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(RINGTONE_GROUP, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_GROUP, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_GROUP, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_GROUP, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String result;
		result = getString(R.string.Audio188971_activity_title); //$NON-NLS-1$
		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String result;
		result = "Audio"; //$NON-NLS-1$
		return result;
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

	/**
	 * Asks the shared navigation helper whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material"); //$NON-NLS-1$
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When returning from the settings screen with the permission now granted, the pending request
	 * moves on to the storage permission step; without it the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
					handleStoragePermission(pendingRingtoneType, pendingItemPosition);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Previous and Next go to the service when it plays this playlist, otherwise they
	 * only move the local index and redraw the list. Shuffle toggles between its two modes and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX", //$NON-NLS-1$
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
					startService(intent);

					String eventKey = buildEventKey();
					String itemKey;
					itemKey = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this,
							audioService.getClass());
					startService (intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService (intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getShuffleModePref();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatModePref();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id is the list position, and -1 goes straight to the superclass. Sound groups
	 * ask for the settings permission first when it is missing, then for storage. Track info
	 * stores the item and shows the wait dialog, whose preparation starts the fetch. Cache groups
	 * call the bound cache service or, without it, send it an intent. Recognised groups return
	 * true; unknown groups are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		boolean allow;
		boolean ready;

		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
			case RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_AUDIO_PERMISSIONS_RINGTONE_ID, position);
					} else {
						requestSettingsPermission(REQUEST_AUDIO_PERMISSIONS_RINGTONE_ID, position);
					}
				}
				break;
			case NOTIFICATION_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_AUDIO_PERMISSIONS_NOTIFICATION_SOUND_ID, position);
					} else {
						requestSettingsPermission(REQUEST_AUDIO_PERMISSIONS_NOTIFICATION_SOUND_ID, position);
					}
				}
				break;
			case ALARM_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_AUDIO_PERMISSIONS_ALARM_SOUND_ID, position);
					} else {
						requestSettingsPermission(REQUEST_AUDIO_PERMISSIONS_ALARM_SOUND_ID, position);
					}
				}
				break;
			case SHARE_GROUP:
				if (shareMenuEnabled) {
					Intent intent;
					intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String content = formatNowPlaying(selectedItem);
							if (content.length() == 0) {
								content = getString(R.string.listening_to,
										ActivityUtils.getAppLabel(this, appLabelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain"); //$NON-NLS-1$
							intent.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case TRACK_INFO_GROUP:
				AudioItem infoItem = null;
				if (playlist != null) {
					infoItem = playlist
							.getItem(position);
					if (infoItem != null) {
						allow = infoItem.trackType.isLive();
						trackInfoItem = infoItem;
						showDialog(DIALOG_TRACK_WAIT);
					}
				}
				break;
			case CACHE_STREAM_CONTEXT_GROUP:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Same download as the download-only group except that the autoplay flag
						// is true in both the direct call and the intent; live and non-cacheable
						// items are skipped.
						allow = selectedItem.isCacheable() && !selectedItem.trackType.isLive();
						if (allow) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(selectedItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", selectedItem.uri); //$NON-NLS-1$
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", true); //$NON-NLS-1$
								startService(intent);
							}

							String eventKey = buildEventKey();
							String itemKey;
							itemKey = getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case CACHE_DOWNLOAD_CONTEXT_GROUP:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						allow = selectedItem.isCacheable() && !selectedItem.trackType.isLive();
						if (allow) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(selectedItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", selectedItem.uri); //$NON-NLS-1$
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", false); //$NON-NLS-1$
								startService(intent);
							}
						}
					}
				}
				break;
			case CACHE_CANCEL_CONTEXT_GROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload (selectedItem.uri);
					}
				}
				break;
			case CACHE_REMOVE_CONTEXT_GROUP:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile (selectedItem.uri);
						} else {
							Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DELETE", //$NON-NLS-1$
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", selectedItem.uri); //$NON-NLS-1$
							startService(intent);
						}
					}
				}
				break;
			case PLAY_NOW_NORMAL_PLAYLIST_GROUP:
				{
					position = item.getItemId();
					playTrackAt(position);

					String eventKey = buildEventKey();
					String itemKey;
					itemKey = getActivityTitleForAnalytics();
					break;
				}
			case PLAY_NOW_SHUFFLE_PLAYLIST_GROUP:
				{
					position = item.getItemId();
					playTrackAt(position);

					String eventKey = buildEventKey();
					String itemKey;
					itemKey = getActivityTitleForAnalytics();
					break;
				}
			case PAUSE_GROUP:
				// Pause and stop act only when the long-pressed row is the current track of the
				// playlist the player has loaded.
				ready = (audioService != null
						&& playlist != null
						&& (playlist.isSamePlaylist (audioService.getPlaylist())
								&& playlist
										.isCurrentIndex (position)));
				if (ready) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case STOP_GROUP:
				ready = (audioService != null
						&& playlist != null
						&& (playlist.isSamePlaylist (audioService.getPlaylist())
								&& playlist
										.isCurrentIndex (position)));
				if (ready) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track of the loaded playlist it seeks to 0 and resets the cached
			// size; for other rows it only resets the size, which needs the cache service. The
			// list is redrawn whenever something changed.
			case RESTART_GROUP:
				boolean update = false;
				ready = (audioService != null && playlist != null);
				if (ready) {
					if (playlist.isSamePlaylist (audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService
									.setItemSize(
											playlist.getUri(position),
											0);
						update = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(
								playlist.getUri(position),
								0);
						update = true;
					}
				}
				if (update) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the music controls into their stub, wires the buttons and list, and restores dialog
	 * and status state from the bundle. Then it picks how the playlist is obtained, applies volume
	 * keys to the music stream, loads the content ad and applies the default theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio188971_activity_title);

		final ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			// A stub that yields no view is hidden so the controls area takes no space.
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = ActivityUtils.getAppLabelId(this);
		}

		boolean showTrackDetails = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState
					.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				showTrackDetails = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(
					KEY_PROGRESS_PENDING, false);
			needRefreshAction = savedInstanceState.getBoolean(
					KEY_NEED_REFRESH, false);
			playlistExpandable = savedInstanceState.getBoolean(
					KEY_PLAYLIST_EXPANDABLE, false);
		}
		refreshAfterRestore = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, while a
		// fixed one is built at once from the resource arrays. When the manager is busy, the flags
		// are recomputed only on a fresh start and the spinner shows if it is expanding.
		if (!Audio188971_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio188971_track_types, R.array.Audio188971_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAge = 24 * 60 * 60 * 1000L;
				if (showingTrackInfo || showTrackDetails) {
					// A max age of 0 is used when a details dialog was showing or being fetched
					// before the restart.
					maxAge = 0;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.folder = "Audio188971/playlist_663724_341420_188971"; //$NON-NLS-1$
				expander = expander.addTracks(this,
						R.array.Audio188971_track_files,
						R.array.Audio188971_track_titles,
						R.array.Audio188971_track_descriptions,
						R.array.Audio188971_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleModePref();
				expander.repeatMode = getRepeatModePref();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio188971_track_types,
						R.array.Audio188971_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio188971_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}
		// -1 picks the toolbar theme colors until onToolbarSwatchReady supplies a color.
		applyThemeColors (-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll; both of its exits clear showingTrackInfo.
	 * Cancelling the wait dialog cancels a running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			break;
		case DIALOG_TRACK_WAIT:
			ProgressDialog dlg = new ProgressDialog(this);
			result = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog (DIALOG_TRACK_WAIT);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Share is pinned to the action bar when enabled and removed otherwise; the refresh item is
	 * kept only when needRefreshAction is set, and a spinner requested earlier is shown now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate (R.menu.audio_list_options_menu, menu);

		if (shareMenuItemEnabled) {
			MenuItem item = menu.findItem (R.id.share);
			if (item != null) {
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem (R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	/**
	 * Cancels a running details fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share uses the player's now-playing text, unless it equals the no-track text, plus the
	 * current item's display URL; with no prepared player it formats the playlist's current item,
	 * and an empty result falls back to the app label. Refresh saves the list position and starts
	 * an expansion. Repeat items act only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String content = ""; //$NON-NLS-1$
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					content = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasDisplayUrl()) {
						if (content.length() > 0) {
							content += " "; //$NON-NLS-1$
						}
						content += currentItem.uri;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					content = formatNowPlaying(currentItem);
				}
			}
			if (content.length() == 0) {
				content = getString(R.string.listening_to,
						ActivityUtils.getAppLabel(this, appLabelId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); //$NON-NLS-1$
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh: {
			savePlaylistPosition();
			expandPlaylist();

			String eventKey = buildEventKey();
			String itemKey;
			itemKey = getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();

			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is saved every time the activity pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog each section is filled from its trackInfo field, and its heading,
	 * divider and text are hidden when the field is empty. For the wait dialog the fetch for
	 * trackInfoItem starts here; each callback checks that the item is still the one requested
	 * before showing results.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) {

						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility (View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) {

						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility (View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) {

						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility (View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) {

						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility (View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) {

						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is restored in a posted runnable, after the text has been
						// laid out.
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility (View.GONE);
				}
			}
		} else if (id == DIALOG_TRACK_WAIT) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are queried with MetadataFetchTask unless the URI last gave no
				// status, in which case the details open at once with empty metadata.
				if (item.trackType.isLive()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						final MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								if (trackInfoItem == item) {
									showTrackInfo(item, metadata);
								}
							}

							@Override
							public void onCancelled() {
								trackInfoItem = null;
								removeDialog (DIALOG_TRACK_WAIT);
							}

							@Override
							public void onError (Exception e) {
trackInfoTask = null; trackInfoItem = null;
								if (uiHandler != null) uiHandler.post (new Runnable ()
								{
									@Override
									public void run () {
										new android.support.v7.app.AlertDialog.Builder(
												Audio188971.this
										)
												.setMessage(R.string.report_error_fetching_metadata)
												.setOnCancelListener(
														new DialogInterface.OnCancelListener () {
															public void onCancel(
																	DialogInterface dialog) {
																removeDialog (DIALOG_TRACK_WAIT);
															}
														})
												.setPositiveButton(
														R.string.info,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																removeDialog (DIALOG_TRACK_WAIT);
															}
														}).create()
												.show();
									}
								});
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(
								callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					// For files the returned TrackInfo is not read; the dialog opens with empty
					// metadata, showing the item's title and description.
					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							if (trackInfoItem == item) {
								showTrackInfo(item, TrackMetadata.empty());
							}
						}

						@Override
						public void onCancelled() {
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_WAIT);
						}

						@Override
						public void onError(final Exception e) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post (new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_WAIT);
										// A missing file gets its own message; every other error
										// uses the generic metadata failure text.
										int errorId = e instanceof FileNotFoundException ? R.string.report_error_file_not_found
												: R.string.report_error_fetching_metadata;
										String msg = getString(errorId);
										new android.support.v7.app.AlertDialog.Builder(
											Audio188971.this)
													.setMessage(msg)
													.setOnCancelListener(
															new DialogInterface.OnCancelListener() {
																public void onCancel(
																		DialogInterface dialog) {
																	removeDialog(DIALOG_TRACK_WAIT);
																}
															})
													.setPositiveButton(
															R.string.info,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	removeDialog(DIALOG_TRACK_WAIT);
																}
															}).create()
													.show();
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(
								callback);
						trackInfoTask = task;
						AssetFileDescriptor afd;
						try {
							String file = item.uri;
							// Asset path is the folder, a slash and the item URI, for example
							// folder "a/b" and URI "x.mp3" give "a/b/x.mp3"; an empty folder
							// leaves the URI as it is.
							String folder = playlist != null ? playlist.folder : "Audio188971/playlist_663724_341420_188971";
							if (folder != null && !"".equals(folder)) { //$NON-NLS-1$
								file = folder + "/" + file; //$NON-NLS-1$
							}
							afd = getAssets().openFd(file);
							task.execute(afd);
						} catch (IOException e1) {
							e1.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post (new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_WAIT);
										new android.support.v7.app.AlertDialog.Builder(
												Audio188971.this)
												.setTitle(R.string.info)
												.setMessage(
														getString(R.string.asset_not_found,
																item.uri))
												.setOnCancelListener(
														new DialogInterface.OnCancelListener() {
															public void onCancel(
																	DialogInterface dialog) {
																removeDialog(DIALOG_TRACK_WAIT);
															}
														})
												.setPositiveButton(
														R.string.info,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																removeDialog(DIALOG_TRACK_WAIT);
															}
														}).create()
												.show();
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// no track was selected for the info dialog
				if (uiHandler != null) {
					uiHandler.post (new Runnable() {
						@Override
						public void run() {
							new android.support.v7.app.AlertDialog.Builder(Audio188971.this)
									.setTitle(R.string.info)
									.setMessage(
											getString(R.string.internal_error_track_not_available))
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													removeDialog(DIALOG_TRACK_WAIT);
												}
											})
									.setPositiveButton(
											R.string.info,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													removeDialog(DIALOG_TRACK_WAIT);
												}
											}).create().show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
	 * mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = getShuffleModePref();
				item = submenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatModePref();
				int itemId;
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
				}
				item = submenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code gives only the sound type, so the position comes from pendingItemPosition;
	 * the pending request is cleared afterwards whatever the result, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_AUDIO_PERMISSIONS_RINGTONE_ID: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_AUDIO_PERMISSIONS_NOTIFICATION_SOUND_ID: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_AUDIO_PERMISSIONS_ALARM_SOUND_ID: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
			break;
		}
		}
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Refreshes the ad and, for expandable playlists, expands again when the status is EXPANDED,
	 * or reloads when SAVED and older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio188971_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylistIfStale(maxAge);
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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The details dialog's scroll is read from the live view only while it is showing; otherwise
	 * the stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Reads the default play mode, binds the player unless bound or pending, registers each
	 * receiver once since the null checks skip ones already set, then brings the seek bar up to
	 * date.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType =
			PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			// bind to Service
			Intent intent = new Intent(
				"com.gartalio.lengkap.lagu.duet.roma.irama.audio.action.START", //$NON-NLS-1$
				null,
				Audio188971.this,
				AudioService.class);
			// Player type 0 is sent with the bind, as with the play action.
			intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
			bindService (intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			String eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED"; //$NON-NLS-1$
			IntentFilter filter = new IntentFilter(eventType);
			eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED"; //$NON-NLS-1$
			filter.addAction(eventType);
			eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED"; //$NON-NLS-1$
			filter.addAction(eventType);
			eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED"; //$NON-NLS-1$
			filter.addAction(eventType);
			eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR"; //$NON-NLS-1$
			filter.addAction(eventType);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			String eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET"; //$NON-NLS-1$
			IntentFilter filter = new IntentFilter(eventType);
			eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR"; //$NON-NLS-1$
			filter.addAction(eventType);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			String eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
			IntentFilter filter = new IntentFilter(eventType);
			eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
			filter.addAction(eventType);
			eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
			filter.addAction(eventType);
			eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
			filter.addAction(eventType);
			eventType = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
			filter.addAction(eventType);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * The playlist is saved unless a save or an expansion is running. The player is unbound when a
	 * connection was made or a bind is still pending, and cached views are dropped so the next
	 * start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean isSavingOrExpanding = Audio188971_PlaylistManager
					.isSavingOrExpanding(this);
			if (!isSavingOrExpanding) {
				savePlaylist();
			}
		}

		// A running cache sync is cancelled so it cannot update the list after the activity stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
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

		// Cleared views are looked up again the next time they are used.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A color of -1 means no swatch color, so the controls background is left as it is.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int paletteIndex) {
		if (color != -1) {
			toolbarBackgroundColor = color;
			LinearLayout controlsLayout = findViewById (R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyThemeColors (paletteIndex);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Matches the ringtone service's result broadcasts without acting on either of them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
			} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR".equals(action)) { //$NON-NLS-1$
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it into
	 * the service, redraw the list and indicators, and give it to the player when the player was
	 * on the old playlist or had none. LOADED also saves, refreshes the seek bar and restarts the
	 * blink if paused; EXPANDED hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
				// get playlist from Playlist Manager and update adapter
				boolean playerRunning = (audioService == null ? false
						: audioService.getPlaylist() == null ? true
								: audioService
										.getPlaylist()
										.isSamePlaylist (
												playlist));
				RepeatMode repeatMode = getRepeatModePref();
				ShuffleMode shuffleMode = getShuffleModePref();

				Playlist incomingPlaylist = Audio188971_PlaylistManager
						.getCurrentPlaylist();
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());

					savePlaylist();

					if (playerRunning) {
						audioService.setPlaylist (playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()
								&& audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinkTask != null) blinkTask.start();
						}
					}
				}
			} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
				// start playlist expansion
				expandPlaylist();
			} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
				// get playlist from Playlist Manager and update adapter
				boolean playerRunning = (audioService == null ? false
						: audioService.getPlaylist() == null ? true
								: audioService
										.getPlaylist()
										.isSamePlaylist (
												playlist));

				RepeatMode repeatMode = getRepeatModePref();
				ShuffleMode shuffleMode = getShuffleModePref();

				Playlist incomingPlaylist = Audio188971_PlaylistManager
						.getCurrentPlaylist();
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());

					if (playerRunning) {
						audioService.setPlaylist (playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { //$NON-NLS-1$
			} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
				String errorString = intent.getStringExtra(
					"com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
				if (errorString != null) {
					// valueOf throws for a status name it does not know; only ERROR_EXPANDING has
					// an effect, hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf (errorString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives cache broadcasts without acting on them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass over the playlist that brings the cache entries in line with reality and
	 * returns whether any entry changed; onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * doInBackground reads everything through this reference, so it has to be set before
		 * execute.
		 */
		Audio188971 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheDataChanged;
			cacheDataChanged = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();

				boolean processQueue = CacheSettings.isQueueEnabled();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// The empty placeholder stands in for the current item when another playlist
					// is playing.
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean thisTrackIsPlaying = item.isSameAs(currentItem);

							if (activity.audioCacheService.containsItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);

								// drop the cached flag unless caching is
								// enabled and the local file still exists
								if (cacheItem.cached
										&& !(cachingEnabled && activity.fileExists(key))) {
									activity.audioCacheService.setItemCached(key, false);
									cacheDataChanged = true;
								}

								CacheState cacheState = cacheItem.state;
								// Queued entries start a download only when queue processing is on
								// and the track is cacheable and not live.
								if (processQueue && cacheState == CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLive()) {
										// not a live stream, start the download
										activity.audioCacheService
												.downloadFile(item.uri, false, false);
									}
								} else if ((cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING)
										&& (!isPlayingThisPlaylist
												|| !thisTrackIsPlaying)) {
									activity.audioCacheService
											.setItemStatus(key, CacheState.STOPPED);
									cacheDataChanged = true;
								}
							}

							// The playing track is marked streaming, playing or paused from the
							// player's current state.
							if (isPlayingThisPlaylist && thisTrackIsPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setItemStatus(key, CacheState.STREAMING);
										cacheDataChanged = true;
									} else {
										activity.audioCacheService
												.setItemStatus(key, CacheState.PLAYING);
										cacheDataChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheState.PAUSED);
									cacheDataChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player only the cached flags are checked.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							// drop the cached flag unless caching is
							// enabled and the local file still exists
							if (activity.audioCacheService.containsItem(key)
									&& activity.audioCacheService.getItem(key).cached
									&& !(cachingEnabled && activity.fileExists(key))) {
								activity.audioCacheService.setItemCached(key, false);
								cacheDataChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(cacheDataChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean cacheDataChanged = (Boolean) result;
			// A cancelled task never touches the list.
			if (!isCancelled()) {
				if (cacheDataChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Ignores every broadcast unless the player has this screen's playlist. State changes update
	 * buttons, seek bar, blink and title, then redraw the list; position changes move the seek
	 * bar; now-playing text changes set the title; errors show the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
			if (isPlayingCurrentPlaylist) {
				if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
					String stateString = intent
						.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.STATE"); //$NON-NLS-1$
					intent
						.getIntExtra(
							"com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", //$NON-NLS-1$
							0);
					// valueOf throws when the state extra is missing or unknown.
					PlaybackState playbackState = PlaybackState
							.valueOf(stateString);
					switch (playbackState) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) blinkTask.start();
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility (View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility (View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility (View.VISIBLE);
						}
						// Stopping blanks the title unless it already shows the no-track text.
						if (statusText != null) {
							if (!statusText
									.equals(getString(R.string.no_track))) {
								setTrackTitle(""); //$NON-NLS-1$
							}
						}
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
					if (seekBar != null) {
						int position = intent
							.getIntExtra(
								"com.gartalio.lengkap.lagu.duet.roma.irama.extra.SEEK_POSITION", //$NON-NLS-1$
									0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
					String nowPlayingText = intent.getStringExtra(
						"com.gartalio.lengkap.lagu.duet.roma.irama.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
					// An empty text becomes the no-track text; a non-empty one is blanked when the
					// player is stopped and the title is not already the no-track text.
					if (nowPlayingText == null
							|| nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == PlaybackState.Stopped
									&& statusText != null &&
											!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = ""; //$NON-NLS-1$
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED".equals(action)) { //$NON-NLS-1$
				} else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
					String errorMessage = intent.getStringExtra(
						"com.gartalio.lengkap.lagu.duet.roma.irama.extra.ERROR_MESSAGE"); //$NON-NLS-1$
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
}

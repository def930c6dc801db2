/*
 * Shows a playlist of audio tracks in a list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and lets the user share a track, view its info or set it as ringtone,
 * notification or alarm sound. Playback runs in AudioService, which the screen binds through
 * playerConnection and drives with start-service intents. The service reports its state back as
 * broadcasts, which AudioServiceReceiver turns into title, seek bar and button updates. The
 * playlist is built straight from resource arrays, or, when expandable, by
 * Audio188969_PlaylistManager, which loads, expands and saves it and reports through
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in shared preferences and are copied
 * onto both the local and the service playlist.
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

public class Audio188969 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean playbackEnabled = true;
	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private int toolbarColor;
	/**
	 * Last text passed to setTitleText. It is kept even while the title view is missing, so it can
	 * be saved in instance state and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. Most methods check it for
	 * null because binding completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set through cacheConnection. While it is null, the context-menu cache actions send intents
	 * to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background task that reconciles cache entries with playback; onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog (id 2). It is inflated in onCreateDialog and filled in
	 * onPrepareDialog, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Values shown by the track info dialog. showTrackInfoDialog writes them, and they are carried
	 * across recreation through the instance state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up while the progress dialog (id 3) is shown. It is saved
	 * as a parcelable so that a lookup cut off by recreation starts again when that dialog is
	 * prepared.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfoDialog clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose lookup produced no metadata. isNewBadHtml compares against
	 * it so that stream is not fetched again. It is declared volatile and written inside a
	 * runnable posted to handler.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that Audio188969_PlaylistManager must
	 * expand. It decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the service and the list are ready. onServiceConnected
	 * and refreshListAdapter each clear it after acting on it.
	 */
	private boolean pendingPlay;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the item was
	 * removed. While it is null, showRefreshItem records the request in progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can apply
	 * it; it is also kept in instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be visible. The dialog's OK and cancel handlers
	 * clear it, and it is restored after recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheBinding cacheLoader;

	/**
	 * View references are resolved lazily with findViewById. onStop clears titleView and seekBar,
	 * and playTrackAt clears titleView, so the next updateSeekBarState looks them up again and
	 * refreshes the title from the service.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id of the app label, looked up once in onCreate; -1 means not yet looked up. The
	 * label is the fallback share text.
	 */
	int appLabelId = -1;

	/**
	 * Ringtone, notification or alarm request (1, 2 or 3) and its list position, held while a
	 * permission prompt or the settings screen is open. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Replaced in onStart by the stored default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Tints for the player controls. Both start as the same translucent white until
	 * applyThemeColors replaces them. normalColor tints buttons and texts, and activeColor tints
	 * the shuffle and repeat indicators when their mode is off.
	 */
	private int normalColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;
	/**
	 * serviceBound is true only from onServiceConnected until unbind or disconnect.
	 * serviceStartRequested is set as soon as bindService is called. onStart therefore does not
	 * bind twice, and onStop unbinds even if the connection never completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Feature switches. They are checked both when the track context menu is built and when its
	 * items are handled; showShareMenu decides whether the options menu keeps its share action.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareMenu = true;
	/**
	 * Flips on each blink tick, so the current time is shown on one tick and hidden on the next.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity. Runnables posted from lookup callbacks
	 * therefore run on the UI thread and may update views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the running AudioService; the cast relies on the
			// service returning a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Now that the service state can be read, refreshes the seek bar, the times, the title
			// and the play/pause buttons.
			updateSeekBarState();

			// A service that is already paused gets no blinking time, matching the Paused branch
			// of AudioServiceReceiver.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only when isSamePlaylist matches. A list
				// from elsewhere keeps playing untouched, and this screen's controls then treat it
				// as not current. A missing or empty service playlist is replaced by the local
				// one.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Adopt the service's playlist as the local playlist
						playlist = audioServicePlaylist;
						// Each time this screen hands the service a playlist, it resets the start
						// index and turns auto play off. The same pair recurs in playTrackAt and
						// in the context menu handlers.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// pendingPlay is honoured only once both a local playlist and a service exist.
				if (pendingPlay) {
					playTrackAt(0);
					pendingPlay = false;
				}
			}
			// The indicators show the modes stored in preferences, not the service's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Called when the connection with the service
		// disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService itself is kept. serviceStartRequested stays set, so onStop still
			// unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// As soon as the cache service connects, it is switched to this screen's own cache
			// file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio188969_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheLoader is dropped together with the connection.
			cacheLoader = null;
		}
	};

	// Toggles the visibility of the current time while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Runs on each blink tick and does nothing until the current time view has been found.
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

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service once per second. It reposts itself only while the service reports
			// isPlaying, so the loop ends by itself on pause or stop, and updateSeekBarState
			// starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time text then reads
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "A", year "1990" gives "Song (A, 1990)". Without a title the
	 * uri is used. A display URL is appended after a space. With neither, or a null item, the text
	 * is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts that are present go inside the brackets, in the order artist,
				// album, year. For example, title "Song" with album "B" and year "1990" but no
				// artist gives "Song (B, 1990)". With none of the three, the title stands alone.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else {
					nowPlaying = title;
				}
				// The uri is appended only when the item reports a display URL, after a single
				// space, so "Song (A)" becomes "Song (A) " followed by the uri.
				if (item.hasDisplayUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else {
				// Without a title the uri alone is used, and the display-URL rule does not apply.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string. An empty result stays empty so
		// that callers can substitute the app label.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Stores the request in pendingRequestCode and pendingItemIndex so the permission callbacks
	 * can finish it later. Codes 1, 2 and 3 mean ringtone, notification and alarm. They match the
	 * context menu group ids and the permission request codes. -1 in both fields means nothing is
	 * pending.
	 */
	private void setMediaWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// Saving the chosen track needs external storage permission. When it is missing,
		// onRequestPermissionsResult finishes the request later.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a confirm dialog explains the request
			// first. OK then requests the permission using pendingRequestCode as the request code,
			// so the callback receives the same 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio188969.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								// Cancel, or any other button, drops the pending request.
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else {
				// With no rationale needed, the permission is requested at once. requestCode is
				// reused so onRequestPermissionsResult can tell which sound type was chosen.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// Permission has already been granted
			switch (requestCode) {
			// With permission already granted, the sound is set straight away; unknown codes do
			// nothing.
			case 1:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// The pending fields are cleared here because no callback will follow.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks Audio188969_PlaylistManager to read the saved playlist JSON, passing maxAgeMillis as
	 * the maximum age; callers pass 86400000 (24 hours) or 0. The outcome arrives as
	 * PLAYLIST_LOADED, which installs the list, or as PLAYLIST_NOT_LOADED, which falls back to
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.action.LOAD", null,
				this, Audio188969_PlaylistManager.class);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
				"Audio188969_playlist.json");
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Result handler for every track info lookup. It clears the task and the pending item first,
	 * so the progress dialog's cancel listener finds nothing left to cancel. The dialog work is
	 * then posted to handler, so it runs on that handler's thread whichever thread makes this
	 * call.
	 */
	void showTrackInfoDialog(final AudioItem trackItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Closes the progress dialog (id 3) before the info dialog opens.
					removeDialog(3);

					// Metadata that is null, or is the object returned by TrackMetadata.empty(),
					// counts as none.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0) {
							// When there is a stream title, the dialog title becomes the track
							// title, a blank line, then the stream title; for example "Radio", an
							// empty line, then "Now Song".
							trackInfoTitle = trackItem.title + newLine + newLine + metadata.getStreamTitle();
						}
						else {
							trackInfoTitle = trackItem.title;
						}
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = new StringBuilder()
								.append(metadata.online != 0
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
								.append(newLine)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(metadata.currentListeners),
										Integer.valueOf(metadata.uniqueListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_peak_listeners,
										Integer.valueOf(metadata.peakListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_max_listeners,
										Integer.valueOf(metadata.maxListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_bitrate,
										Integer.valueOf(metadata.bitrate)))
								.toString();
					}
					else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked on every call, so onPrepareDialog hides
					// those sections. The description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					// New info starts scrolled to the top; only a restored dialog keeps a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) builds the dialog on first use in onCreateDialog, and
					// onPrepareDialog fills it each time it is shown.
					showDialog(2);
					// A stream whose lookup gave no status is not fetched again.
					if (trackItem.trackType.isLive() && (metadata == null || metadata == TrackMetadata.empty())) {
						lastBadHtml = trackItem.uri;
					}
				}
			});
		}
	}

	/**
	 * SEQUENTIAL, and any other mode not listed, shows the shuffle icon tinted activeColor.
	 * SHUFFLE keeps the current icon and switches the tint to normalColor, so the tint marks
	 * whether shuffle is on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * and stores the mode under PLAYLIST_MODE for getShuffleMode. A toast follows only for a
	 * non-empty message; menu callers pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when it does not already have the local list's
			// order, so a list the local shuffle has just reordered is not shuffled twice. With no
			// local playlist it is shuffled unconditionally.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Uses the same preferences file as getShuffleMode and getRepeatMode. commit writes
		// synchronously, so an immediate read sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF shows the repeat icon tinted activeColor. ONE_TRACK shows the repeat-one icon
			// and ALL_TRACKS the repeat icon, both ending tinted normalColor. Any other mode looks
			// like OFF.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sends the mode to the service, sets it on the local playlist, updates the indicator and
	 * stores it under REPEAT_MODE. A missing service or playlist is skipped, but the stored value
	 * still changes.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by its button argument. A
		// dismissal without a button goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Play and pause swap visibility. Pause shows only when the service is playing this
		// screen's own playlist, so playback of another list leaves the play button visible here.
		boolean showPause = playing && isPlaylistCurrent();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFilePresent(String uri) {
		// False when the cache service is not connected or the uri is null or empty. Otherwise it
		// checks that the service's file path for the uri exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	private boolean isNewBadHtml(String uri) {
		// False for a null uri or for the uri stored in lastBadHtml. In either case
		// onPrepareDialog shows empty metadata instead of fetching.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Keeps the request pending and asks for confirmation. OK opens the system screen that lets
	 * this package modify system settings, with request code 50. onActivityResult then checks
	 * canWriteSettings again and resumes through setMediaWithPermission. Cancel or dismissal
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.gartalio.lengkap.lagu.duet.roma.irama"));
							startActivityForResult(intent, 50);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void applyServicePlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Clears Playlist's match cache so the comparisons below are computed afresh.
				Playlist.clearMatchCache();
				// When the service already holds exactly the local playlist, no index needs
				// carrying over.
				if (!servicePlaylist.equals(playlist)) {
					// A service playing a different list keeps it; the new playlist is not handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's current index is reused while it still points at the
					// service's current item. Otherwise the item is searched in the new list,
					// first as an item and then by uri. For example, a track stored at index 3
					// that the new list holds at 5 makes 5 the new current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's own current index
					// alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new list before handing it over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, which makes the new one its playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored. The Toast is created once with empty text and given
		// new text for each message.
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

	private void applyThemeColors(int color) {
		// A color of -1 means normalColor comes from the primary text colour of the toolbar theme;
		// if that theme attribute is absent, normalColor keeps its previous value. activeColor
		// then comes from the theme's secondary text colour, with normalColor passed as its
		// fallback.
		if (color == -1) {
			int themeRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeRef));
			}
		}
		else {
			normalColor = color;
		}
		activeColor = normalColor;
		int themeRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeRef), normalColor);
		}

		// Buttons and the title and time texts get normalColor, and the shuffle and repeat
		// indicators get activeColor. updateShuffleIndicator and updateRepeatIndicator later
		// retint the indicators by mode.
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(normalColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(normalColor);
		}
	}

	private void setItemAsSound(int itemIndex, int type) {
		// Nothing is written unless external storage is mounted. Live streams are refused, and
		// ringtones are refused on devices without telephony. Each refusal is reported by toast.
		// Otherwise SetRingtoneService is started with the item, the playlist folder and the
		// RingtoneManager type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				// An invalid index yields a null item and the could-not-get-item toast.
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				else {
					item = null;
				}

				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the total time TextView in the seek bar to show the given time.
	 *
	 * @param totalTime
	 *            Time to show.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			// The local current index moves even when no service is connected, but only a
			// connected service starts playback.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter at the same position, so a missing adapter also
		// prevents playback.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The play request goes through startService, so the service keeps running after the
			// screen unbinds. TRACK_INDEX names the row to play.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX", position);
			startService(intent);
			// Forgetting titleView makes the next updateSeekBarState take the title from the
			// service.
			titleView = null;
			// If no bind has happened yet, the same intent is used to bind, and onServiceConnected
			// then refreshes the seek bar.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBarState();
			}
		}
	}

	/**
	 * Set the current time TextView in the seek bar to show the given time.
	 *
	 * @param currentTime
	 *            Time to show.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int ringtoneType) {
		String typeName;

		// Maps the three RingtoneManager types to display names for toasts. Any other value throws
		// IllegalArgumentException; the callers pass only those three.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	private void setTitleText(String status) {
		// statusText is updated even when the view is missing, so instance state and the no_track
		// checks see the latest text.
		statusText = status;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	private void expandPlaylist() {
		// Builds an expander with the folder, modes and owner class but adds no tracks, and
		// publishes it through setCurrentPlaylist. It then starts the EXPAND action with the
		// resource array ids for files, titles, descriptions and track types, and asks for a save
		// to the JSON file afterwards. The manager replies with PLAYLIST_EXPANDED or an ERROR
		// broadcast.
		Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio188969_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio188969/playlist_663724_341420_188969";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio188969_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio188969_track_files);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio188969_track_titles);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio188969_track_descriptions);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio188969_track_types);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
				"Audio188969_playlist.json");
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it; onStop
		// also hides it.
		showRefreshItem();
	}

	void refreshListAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter, with this activity as track click and menu
			// listener. Later calls only swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188969));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position saved under listIndex by savePlaylistState, or 0 on the
			// first run.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingPlay && playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending start plays track 0 only if the service is stopped, or is paused on a
				// different playlist. Playback of this list that is already under way is left
				// alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrackAt(0);
				}
				pendingPlay = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null, so the playlist and
		// service fallbacks are reached only when no preferences object comes back. A stored name
		// that is not a RepeatMode makes valueOf throw.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		// Resolved in the same order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL
		// as the default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Records the first fully visible row, or 0 when there is none, in the activity's own
			// preferences, which are separate from the shared mode file. The local playlist's
			// playback state and current index are stored with it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isPlaylistCurrent() {
		// Decides whether the controls act on the service or only on the local list. It is false
		// while the service is not connected.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (M), writing system settings needs no runtime grant, so it counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only a reported phone type of NONE counts as no telephony. A missing TelephonyManager
		// counts as having telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshItem() {
		// Replaces the refresh action with the progress layout. Before the menu exists, the
		// request is kept in progressWhenReady instead.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	void hideRefreshItem() {
		if (refreshMenuItem != null) {
			// Restores the plain refresh action and drops any deferred spinner request.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	private void updateSeekBarState() {
		// The seek bar is looked up on every call because onStop forgets it. It is enabled only
		// when the service is playing this screen's playlist.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistCurrent()) {
				seekBar.setEnabled(true);

				// Until the service is prepared there is no duration, so only the progress is
				// reset.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only after titleView was forgotten, as
					// happens after playTrackAt or onStop.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second progressUpdater loop while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only on the current playlist; the time
						// text follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlaylistCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// With another playlist or no service, the bar cannot be dragged.
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		// Publishes the local playlist through setCurrentPlaylist and asks the manager to write it
		// to the JSON file. The PLAYLIST_SAVED reply changes nothing here.
		Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.action.SAVE", null,
				this, Audio188969_PlaylistManager.class);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
				"Audio188969_playlist.json");
		Audio188969_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each entry uses its group id for the action and the row position as its item id, which
		// onContextItemSelected reads back. The groups are 6 track info (only when the item
		// exists), 1 ringtone (only with telephony), 2 notification, 3 alarm and 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio188969_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		// Code 50 is the return from the write-settings screen opened by
		// requestWriteSettingsPermission. If the grant was given and a request is pending,
		// setMediaWithPermission resumes it, which may still ask for storage permission. Otherwise
		// the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setMediaWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the local playlist to the service and starts its current index, or 0
			// without a playlist. PLAYER_TYPE 0 matches the value sent when binding.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Pause and stop send plain action intents to the running service.
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service when it is playing this list. Otherwise only
				// the local cursor moves and the list is redrawn, without playback.
				if (isPlaylistCurrent()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistCurrent()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; two taps from OFF give
				// ALL_TRACKS.
				switch (mode) {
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
		boolean handled;
		// The item id carries the row position set when the menu was built. An id of -1 goes
		// straight to the base class.
		int position = item.getItemId();

		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
			// Ringtone, notification and alarm first need permission to modify system settings,
			// then storage permission, before setItemAsSound runs.
			case 1:
				if (allowRingtone) {
					if (canWriteSettings()) {
						setMediaWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						setMediaWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						setMediaWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			// Share builds the text with buildNowPlayingText, falling back to the app label. It is
			// offered as plain text to any ACTION_SEND handler.
			case 4:
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										ActivityUtils.getAppLabel(this, appLabelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Track info only records the item and shows the progress dialog; onPrepareDialog
			// starts the lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLive();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Groups 11 and 12 download a cacheable, non-live track; 11 asks for auto play and 12
			// does not. Without a connected cache service, the request goes to AudioCacheService
			// as an intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling a download works only through a connected cache service.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop apply only when this row is the service's current track in this
			// playlist.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;

			// Resets the row's cached size to 0. A row that is currently playing is also sought
			// back to the start. The list is redrawn whenever either branch acted.
			case 18:
				if (audioService != null && playlist != null) {
					boolean reload;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						reload = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						reload = true;
					}
					else {
						reload = false;
					}
					if (reload) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, either directly or through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Unknown groups return the base class result at once.
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio188969_activity_title);

		// The controls layout is inflated into the stub. NO_ID lets the inflated layout keep the
		// id from its own XML, and a null inflate hides the stub.
		ViewStub controlView = findViewById(R.id.music_controls);
		if (controlView != null) {
			controlView.setLayoutResource(R.layout.music_controls);
			controlView.setInflatedId(ViewStub.NO_ID);
			View controls = controlView.inflate();
			if (controls == null) {
				controlView.setVisibility(View.GONE);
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

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The list gets a fixed size and a vertical linear layout; refreshListAdapter attaches the
		// adapter later.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = ActivityUtils.getAppLabelId(this);
		}

		boolean trackInfoPending;

		// Restores the dialog and refresh state written by onSaveInstanceState; the keys must
		// match there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as pending if a lookup was interrupted or the dialog was showing.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		pendingPlay = false;

		// While the manager is idle, this screen starts loading itself. While the manager is
		// loading or expanding, its broadcast will deliver the playlist.
		if (!Audio188969_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio188969_track_types, R.array.Audio188969_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload right away while track info is involved, otherwise accept a playlist up to a day old
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A fixed playlist is built directly from the four resource arrays and shown at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio188969/playlist_663724_341420_188969";
				Playlist.PlaylistExpander arraysExpander = expander.addTracks(this,
						R.array.Audio188969_track_files, R.array.Audio188969_track_titles,
						R.array.Audio188969_track_descriptions, R.array.Audio188969_track_types);
				arraysExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				arraysExpander.shuffleMode = getShuffleMode();
				arraysExpander.repeatMode = getRepeatMode();
				arraysExpander.ownerClassName = getClass().getName();
				playlist = arraysExpander.build();
				refreshListAdapter();
			}
		}
		else {
			// On a fresh start during manager work, expandability is computed here; after
			// recreation it came from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio188969_track_types, R.array.Audio188969_track_files);
			}
			if (Audio188969_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Use hardware volume keys to control media
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colours come from the theme until onToolbarSwatchReady supplies palette colours.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			// Dialog 2 shows track info. OK and cancel both clear showingTrackInfo, so the dialog
			// is not reopened after recreation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			// Dialog 3 is the indeterminate progress shown while a lookup runs. Cancelling stops
			// the task and removes the dialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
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

		// The share action is pinned to the toolbar with its icon, or removed.
		if (showShareMenu) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
		// is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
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

		// Cancels an unfinished lookup and drops the service reference; unbinding already happened
		// in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {

		case R.id.share:
			String nowPlaying = "";
			// Share prefers the service's now-playing text unless it is the no_track placeholder,
			// and adds the current item's display URL. Without a prepared service it describes the
			// local current item. The app label is the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasDisplayUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						ActivityUtils.getAppLabel(this, appLabelId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshListAdapter can restore it.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so the base class receives them too.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// The repeat items are handled only when a local playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, trackInfoShoutcast status and description) shows
			// its heading, divider and text only when its value is non-empty. Empty sections are
			// hidden, so no bare headings remain.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View headingLine = trackInfoView.findViewById(R.id.artist_line);
				TextView infoView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				headingLine = trackInfoView.findViewById(R.id.album_line);
				infoView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				headingLine = trackInfoView.findViewById(R.id.year_line);
				infoView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				headingLine = trackInfoView.findViewById(R.id.description_line);
				infoView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so that it runs after the text has been
						// laid out.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Picks the lookup by track type. Every route ends in showTrackInfoDialog, which
			// closes this progress dialog.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.trackType.isLive()) {
					// A live stream is fetched only if its uri is not the last one that produced
					// no metadata.
					if (isNewBadHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataFetchTask.ResultCallback listener = new MetadataFetchTask.ResultCallback() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								showTrackInfoDialog(trackItem, metadata);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfoDialog(trackItem, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfoDialog(trackItem, TrackMetadata.empty());
						}
					};
					// Asset tracks are opened from the app's assets under the playlist folder;
					// folder F and file "x.mp3" give "F/x.mp3", and a null or empty folder uses
					// the file alone. Other tracks go to FileInfoTask by uri.
					if (trackItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String file = trackItem.uri;
							String folder = playlist != null ? playlist.folder : "Audio188969/playlist_663724_341420_188969";
							String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(trackItem, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { trackItem.uri });
					}
				}
			}
			else if (handler != null) {
				// With no pending item there is nothing to look up, so the progress dialog is
				// simply removed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Ticks the submenu entries that match the stored shuffle and repeat modes.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem shuffleModeItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId;
				switch (repeatMode) {
				case OFF:
					repeatModeItemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;

				default:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Codes 1 to 3 come from setMediaWithPermission, and the first result must be granted. The
		// pending fields are cleared in every case, including codes passed to the base class.
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Expandable playlists are refreshed on return. A list left expanded is expanded again,
		// and a saved one is reloaded if it is under 24 hours old; other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio188969_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Marks that a configuration change is keeping this instance's state; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys mirror the reads in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no offset is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

		// Binds once per start, and BIND_AUTO_CREATE creates the service if needed. PLAYER_TYPE 0
		// travels with the bind intent.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when absent, so each is registered once between onStart and
		// onStop, which unregisters and nulls it.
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBarState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio188969_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever a bind was requested, even one that never connected, matching onStart.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int darkVibrant, int lightVibrant) {
		// -1 means no dark colour was found, and the control bar background is left alone. The
		// light colour, possibly -1, goes to applyThemeColors, where -1 selects the theme colours.
		if (darkVibrant != -1) {
			toolbarColor = darkVibrant;
			LinearLayout controlLayout = findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(lightVibrant);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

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

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Whether the service was on the old local list is decided before the swap. A
				// missing service counts as not current, and a service with no playlist counts as
				// current.
				boolean isServicePlaylistCurrent = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isServicePlaylistCurrent = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over the loaded list through a static getter, and the stored
				// modes override the list's own.
				Playlist newPlaylist = Audio188969_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylistState(playlist);
					refreshListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back through savePlaylist.
					savePlaylist();
					// A service that was on the old list receives the new one, even if
					// applyServicePlaylistState returned early.
					if (isServicePlaylistCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBarState();
					if (audioService != null && isPlaylistCurrent()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With nothing saved to load, the playlist is built by expansion instead.
				expandPlaylist();
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like the loaded case but without saving, and the refresh spinner is
				// hidden afterwards.
				boolean isServicePlaylistCurrent = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isServicePlaylistCurrent = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio188969_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylistState(playlist);
					refreshListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isServicePlaylistCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// ERROR carries a PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by
				// stopping the spinner.
				String statusName = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if (isPlaylistCurrent()) {
				if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED".equals(action)) {
					// STATE carries the name of an AudioService.PlaybackState.
					String stateName = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.STATE");
					intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// Preparing shows the pause button, starts blinking and resets progress and
					// time.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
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

					// Stopped resets progress and time and shows play. It blanks the title unless
					// the title reads no_track.
					case Stopped:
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
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					// Playing refreshes the seek bar, which restarts the progress loop.
					case Playing:
						updateSeekBarState();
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

					// The list is redrawn after each state change so the rows can reflect it.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped and the title
					// shows anything other than no_track, the title is blanked; for example, a
					// stopped service showing "Song" that sends "Other" leaves the title empty.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTitleText(text);
				}
				else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles per-track cache entries with the files on disk and with
	 * playback. The activity field must be set before execute, because doInBackground reads it at
	 * once. It returns whether any entry changed, and onPostExecute redraws the list only in that
	 * case and only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio188969 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isQueueEnabled();

				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrent ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked for each item, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Clear the cached flag when the cached file is no longer usable
								if (cacheItem.cached && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setItemCached(uri, false);
									changed = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// With queuing on, a QUEUED item that is cacheable and not live is
								// downloaded now.
								if (queueEnabled && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLive()) {
										activity.audioCacheService.downloadFile(item.uri, false, false);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentItem)) {
									// A PLAYING or STREAMING state left on a row that is not the
									// current track becomes STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service, only the cached flags are checked.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)
									&& activity.audioCacheService.getItem(uri).cached
									&& !(cacheEnabled && activity.isCachedFilePresent(uri))) {
								activity.audioCacheService.setItemCached(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

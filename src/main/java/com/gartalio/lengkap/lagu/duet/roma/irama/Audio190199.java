/*
 * Lists a playlist of audio tracks and drives playback through a bound AudioService with play,
 * pause, stop, next and previous intents. The playlist is built at once from resource arrays or,
 * when Playlist.isExpandable says so, loaded or expanded by Audio190199_PlaylistManager, which
 * returns it through a static slot and broadcasts caught by PlaylistManagerReceiver.
 * AudioServiceReceiver turns service broadcasts into seek bar, title, button and blink updates,
 * but only while the service holds this screen's playlist. Shuffle and repeat live in shared
 * preferences and are mirrored into both playlists. Track context menus offer info, cache, share
 * and sound-setting actions behind a permission chain.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Activity that is its own click listener for the transport buttons and its own track click and
 * track menu listener for PlaylistAdapter, so every user action on the list or the controls ends
 * up in a method of this class.
 */
public class Audio190199
   extends AndromoActivity
   implements View.OnClickListener,
              PlaylistAdapter.TrackClickListener,
              PlaylistAdapter.TrackMenuListener
{
   // Menu IDs
   private static final int RINGTONE_MENU_GROUP = 1;
   /**
    * Context menu group values. onCreateTrackMenu puts the playlist position in each item's ID, so
    * onContextItemSelected picks the action from the group and the track from the ID. Values must
    * stay distinct from one another, and groups such as QUEUED or CANCEL_DOWNLOAD are handled
    * there even though onCreateTrackMenu does not add them.
    */
   private static final int NOTIFICATION_MENU_GROUP = 2;
   private static final int ALARM_MENU_GROUP = 3;
   private static final int SHARE_MENU_GROUP = 4;
   private static final int TRACK_INFO_MENU_GROUP = 6;
   private static final int QUEUED_MENU_GROUP = 11;
   private static final int DOWNLOAD_NOPLAY_MENU_GROUP = 12;
   private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
   private static final int PLAY_SINGLE_MENU_GROUP = 14;
   private static final int PLAY_TRACK_MENU_GROUP = 15;
   private static final int PAUSE_SINGLE_MENU_GROUP = 16;
   private static final int STOP_SINGLE_MENU_GROUP = 17;
   private static final int CLEAR_CACHE_SINGLE_MENU_GROUP = 18;
   private static final int DELETE_CACHE_SINGLE_MENU_GROUP = 19;

   // Dialog IDs
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * IDs passed to showDialog and matched in onCreateDialog and onPrepareDialog; the getting-info
    * progress dialog starts the fetch, and the fetch callback then shows the info dialog.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * -1 means not yet looked up; onCreate resolves it once through ActivityUtils.getAppLabelId,
    * and share actions use it as the fallback text when a track yields no description.
    */
   int appLabelId = -1;
   /**
    * Holds the window color last delivered to onToolbarSwatchReady, where it also paints the music
    * controls background; it stays at its default when the swatch reports -1.
    */
   private int toolbarColor;

   // Permission types
   private static final int RINGTONE_PERMISSION_TYPE = 1;
   /**
    * These values double as the request codes given to ActivityCompat.requestPermissions, so
    * onRequestPermissionsResult can map a code straight back to the ringtone type to apply.
    */
   private static final int NOTIFICATION_PERMISSION_TYPE = 2;
   private static final int ALARM_PERMISSION_TYPE = 3;

   // Write Settings permission request
   private static final int WRITE_SETTINGS_REQUEST = 50;

   /**
    * Remembers which sound type and which playlist position a permission round trip is for; -1 in
    * either means nothing is pending. Every result path, grant or refusal, resets both to -1.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;

   // Activity type for analytics purposes
   private static final String activityTitle = "Audio";

   // Handle detail mode here
   private static final boolean detailActivity = false;

   // Handle custom window color here
   private static final boolean handleCustomWindowColor = false;

   /**
    * Static and shared by every instance; only isParentReachable uses it, with the "material" key.
    */
   private static AndromoActivity.NavigationHelper navigationHelper =
      new AndromoActivity.NavigationHelper();

   // Player type from the podcast preferences
   private PlayerType playerType = PlayerType.STREAM;

   private static boolean initialized = true;

   /**
    * Obtained in playbackConnection once binding completes and cleared in onDestroy, so almost
    * every caller checks it for null because binding finishes some time after onStart asks for it.
    */
   private AudioService audioService;
   /**
    * serviceBound is true only after onServiceConnected has run; serviceStartRequested is true
    * from the moment a bind is asked for. onStart skips binding if either is set, and onStop
    * unbinds if either is set, so a bind that never connected is still released.
    */
   private boolean serviceBound = false;
   private boolean serviceStartRequested = false;

   /**
    * Non-null exactly while the receiver is registered; onStart creates and registers it, onStop
    * unregisters it and nulls the field so the next onStart registers a fresh one.
    */
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Created lazily by showToast and reused, so a quick series of shuffle or repeat taps replaces
    * the message in one toast instead of queueing several.
    */
   private Toast toast = null;
   /**
    * Initial tint values; applyThemeColors overwrites both during onCreate, and the shuffle and
    * repeat icons use activeColor for an enabled mode and inactiveColor for a disabled one.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * The list this screen shows. It can be replaced by the service's own instance when binding
    * finds the same playlist there, or by the manager's instance after a load or expand broadcast.
    */
   private Playlist playlist;
   /**
    * Last text written by setTrackTitle; it is saved in instance state and compared against the
    * no_track string to decide whether a stopped service should blank the title.
    */
   private String statusText;

   // Playback feedback
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Set from cacheConnection when the cache service connects; while it is null the download and
    * delete menu actions fall back to sending intents to AudioCacheService instead of calling it.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheConnected;
   /**
    * The track list; onCreate looks it up without a null check, so the audio_main layout must
    * contain the recycler ID.
    */
   protected RecyclerView playlistView;

   /**
    * Like audioServiceReceiver, non-null only while registered between onStart and onStop.
    */
   private SetRingtoneReceiver setRingtoneReceiver;

   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * True when the resource arrays describe a playlist that needs expanding; it decides whether
    * onStop saves the playlist, whether onRestart reloads it, and it is kept in instance state.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next bind or refreshPlaylistView starts track 0 and then clears it; onCreate
    * always sets it false, so those paths only fire if other code raises it first.
    */
   private boolean reloadPending;
   /**
    * Set while the activity hands over a non-configuration instance and cleared again in onPause.
    */
   private boolean configRetained;
   private CacheBinding cacheBinding;
   /**
    * Background task that reconciles cache flags with the playlist; onStop cancels it and drops
    * the reference.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Created with the activity, so it posts to the thread that built the activity; track info
    * callbacks post through it before touching dialogs and fields.
    */
   private final Handler handler = new Handler();

   // Whether the blinking current time is shown on the next tick
   private boolean blinkVisible = false;

   /**
    * Display rotation captured in onCreate; -1 means no display was available.
    */
   private int lastRotation = -1;

   /**
    * needRefreshAction decides whether the Refresh menu item is kept; progressStartPending
    * remembers that the spinner was requested before the menu existed so onCreateOptionsMenu can
    * show it later.
    */
   private boolean needRefreshAction;
   private boolean progressStartPending;
   /**
    * Cached so showRefreshAction and hideRefreshAction can swap its action view; null whenever the
    * menu was built without a Refresh item.
    */
   private MenuItem refreshMenuItem;

   /**
    * View of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * True while the info dialog is open; it is saved and restored with the trackInfo fields so a
    * recreated activity can rebuild the dialog contents.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the description area, saved only while the dialog is shown and restored by a
    * posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   TrackInfoTask trackInfoTask;
   /**
    * Item whose details are being fetched; non-null means a fetch is in progress, and it is saved
    * as a Parcelable so onCreate can tell that track info is pending after recreation.
    */
   AudioItem gettingTrackInfoItem;
   /**
    * URI of the last live stream whose metadata lookup returned nothing; differsFromLastError
    * compares against it so the same stream is not fetched again. Volatile because it is read and
    * written from callbacks.
    */
   volatile String lastErrorHtml;

   /**
    * Switches that gate each context menu entry and the toolbar Share action; all start true and
    * nothing in this class changes them.
    */
   private boolean  ringtoneMenuEnabled = true;
   private boolean  notificationMenuEnabled = true;
   private boolean  alarmMenuEnabled = true;
   private boolean  shareMenuEnabled = true;
   private boolean  shareActionEnabled = true;

   /**
    * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistView can
    * scroll back to it.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * Playback binding callbacks; connecting wires the controls, reconciles the two playlists and
    * refreshes the mode icons.
    */
   private ServiceConnection playbackConnection =
      new ServiceConnection()
      {
         @Override
         public void onServiceConnected(ComponentName name, IBinder service)
         {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // running AudioService.
            audioService =
               (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update seekBar
            setupPlaybackControls();

            // The receiver starts blinking only when a Paused state change arrives. A service that
            // is already paused on this screen's playlist when we bind therefore starts it here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
               && (playlist == null || isPlaylistPlaying()))
            {
               // Blink the current time while paused
               if (blinkTimer != null)
               {
                  // Needed because the blink only starts on a Paused broadcast; with the service
                  // already paused nothing else would start it.
                  blinkTimer.start();
               }
            }

            // Reconciliation: an empty service gets our playlist, a service holding the same
            // playlist lends us its instance, and a service busy with another playlist is left
            // alone.
            if (playlist != null && audioService != null)
            {
               // If the service is playing our playlist, use that;
               // if it has none, load the service with our playlist

               Playlist servicePlaylist = audioService.getPlaylist();

               // A null or zero-length service playlist counts as empty.
               if (servicePlaylist == null || servicePlaylist.size() == 0)
               {
                  // Service does not have a playlist - use ours
                  audioService.setPlaylist(playlist);
                  // A fresh attachment resets the service start index to 0 and turns auto-resume off
                  // whenever the service is handed or keeps our playlist.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
               }
               else if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // Service is using our playlist - use the version in the service
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // Update view with playlist from service
                  PlaylistAdapter adapter =
                     (PlaylistAdapter) playlistView.getAdapter();

                  // Points the adapter at the service's instance so row states follow what the
                  // service updates.
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }

               // Plays the first track once and clears the flag so a later reconnect does not
               // restart playback.
               if (reloadPending)
               {
                  playTrackAt(0);
                  reloadPending = false;
               }
            }

            // Icons are redrawn from the stored preferences rather than from either playlist, so
            // they match what the menus will show.
            Playlist.ShuffleMode mode = loadPlaylistMode();
            updateShuffleIcon(mode);

            Playlist.RepeatMode repeat = loadRepeatMode();
            updateRepeatIcon(repeat);
         }

         @Override
         public void onServiceDisconnected(ComponentName name)
         {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that checks only for null may still reach it.
            serviceBound = false;
         }
      };

   /**
    * Cache service binding; connection records the service and switches it to this screen's cache
    * file.
    */
   private ServiceConnection cacheConnection =
         new ServiceConnection()
         {
            @Override
            public void onServiceConnected(
                  ComponentName name, IBinder service)
            {
               audioCacheService =
                     (AudioCacheService) ((ServiceBinder)
                           service).serviceReference.get();

               cacheConnected = true;

               // Each playlist screen keeps its own cache file, named after this class, so
               // switching here makes the cache service track this screen's items.
               audioCacheService.switchCache("Audio190199_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
               cacheConnected = false;
               // Dropping cacheBinding with the connection means a later rebind has to create a
               // new one.
               cacheBinding = null;
            }
         };

   /**
    * Each tick applies blinkVisible and then flips it. Starting from false, tick one hides the
    * current time, tick two shows it, tick three hides it again, and so on.
    */
   private BlinkTimer blinkTimer =
      new BlinkTimer(
         new Runnable()
         {
            @Override
            public void run()
            {
               // Does nothing until setCurrentTime has looked up the time view at least once.
               if (currentTimeView != null)
               {
                  if (blinkVisible)
                  {
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  else
                  {
                     currentTimeView.setVisibility(View.INVISIBLE);
                  }

                  blinkVisible = !blinkVisible;
               }
            }
         }
      );

   /**
    * Supplies the layout for AndromoActivity, which calls this hook instead of the activity
    * setting its own content view.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return handleCustomWindowColor;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio190199_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return activityTitle;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return detailActivity;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isParentReachable()
   {
      // The parent screen counts as reachable when the navigation helper allows it for the
      // "material" style.
      return (navigationHelper.isReachable(this, "material"));
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from a string array resource so navigation can be changed
      // without code edits.
      return (this.getResources()
                 .getStringArray(R.array.activity_000_classes));
   }

   /**
    * Order matters: controls are inflated before listeners are set, saved state is read before
    * choosing how to build the playlist, and theme colors are applied last so they reach every
    * inflated control.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio190199_activity_title);

      // The controls layout is inflated into a stub; View.NO_ID keeps the inflated view's own ID
      // instead of replacing it with the stub's.
      ViewStub musicControls =
         findViewById(R.id.music_controls);

      if (musicControls != null)
      {
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(View.NO_ID);

         View controls = musicControls.inflate();

         if (controls == null)
         {
            // Stub did not inflate - hide it
            musicControls.setVisibility(View.GONE);
         }
      }

      // The fields start null, so a fresh activity always looks the buttons up; the check keeps
      // references set by earlier calls.
      if (playButton == null)
      {
         playButton =
               findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton =
               findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      final ImageButton prevButton =
            findViewById(R.id.prev);

      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }

      final ImageButton nextButton =
            findViewById(R.id.next);

      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      final ImageButton shuffleButton =
         findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      final ImageButton repeatButton =
         findViewById(R.id.indicator_repeat);

      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      playlistView = findViewById(R.id.recycler);
      playlistView.setHasFixedSize(true);

      // A vertical linear list; the same manager is kept in a field for scroll saving and
      // restoring.
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      // Resolved once per instance; later calls reuse the stored ID.
      if (appLabelId == -1)
      {
         appLabelId = ActivityUtils.getAppLabelId(this);
      }

      boolean trackInfoPending = false;

      // Restores state written by onSaveInstanceState; the key names must stay identical on both
      // sides.
      if (savedInstanceState != null)
      {
         showingTrackInfo =
            savedInstanceState.getBoolean("ShowingTrackInfo");

         lastErrorHtml =
            savedInstanceState.getString("LastBad7Html");

         gettingTrackInfoItem =
            savedInstanceState.getParcelable("GettingTrackInfo");

         // Track info counts as pending when a fetch was running (gettingTrackInfoItem restored)
         // or the dialog itself was open.
         trackInfoPending =
            (gettingTrackInfoItem != null) ? true : showingTrackInfo;

         trackInfoTitle =
            savedInstanceState.getString("TrackInfoTitle");

         trackInfoAlbum =
            savedInstanceState.getString("TrackInfoAlbum");

         trackInfoArtist =
            savedInstanceState.getString("TrackInfoArtist");

         trackInfoYear =
            savedInstanceState.getString("TrackInfoYear");

         trackInfoShoutcast =
            savedInstanceState.getString("TrackInfoShoutcast");

         trackInfoDescription =
            savedInstanceState.getString("TrackInfoDescription");

         trackInfoScrollY =
            savedInstanceState.getInt("TrackInfoScrollY", 0);

         this.statusText =
            savedInstanceState.getString("StatusText");

         // Puts the last title back on screen straight away rather than waiting for the service to
         // broadcast it again.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         progressStartPending =
            savedInstanceState.
               getBoolean("StartProgressWhenActionReady");

         needRefreshAction =
            savedInstanceState.getBoolean("NeedRefreshAction");

         playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Cleared on every creation, so no auto-play is carried across recreation.
      reloadPending = false;

      // When the manager is already loading or expanding, its broadcast will deliver the playlist,
      // so no new request is made here.
      if (!Audio190199_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable =
            Playlist.isExpandable(
               this,
               R.array.Audio190199_track_types,
               R.array.Audio190199_track_files
            );

         if (playlistExpandable)
         {
            // An expandable playlist can be refreshed, so the Refresh menu item is kept.
            needRefreshAction = true;

            // Passes a max age of 0 instead of DEF_MAX_AGE_MILLISECS while track info is shown or
            // pending; for example, a rotation during a track info fetch reloads with 0.
            loadPlaylist((!showingTrackInfo && !trackInfoPending)
               ? Audio190199_PlaylistManager.DEF_MAX_AGE_MILLISECS : 0L);
         }
         else
         {
            // Non-expandable playlists are assembled in place from the four resource arrays, with
            // no manager round trip.
            Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);

            // Folder under the app assets where the track files live; the asset info lookup and
            // SetRingtoneService both use it to build paths.
            expander.folder = "Audio190199/playlist_663724_341420_190199";

            expander = expander.addTracks(
               this,
               R.array.Audio190199_track_files,
               R.array.Audio190199_track_titles,
               R.array.Audio190199_track_descriptions,
               R.array.Audio190199_track_types
            );
            // Shuffle and repeat come from preferences so the new list starts in the mode the user
            // last chose.
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = loadPlaylistMode();
            expander.repeatMode = loadRepeatMode();
            expander.ownerClassName = this.getClass().getName();

            playlist = expander.build();

            // Attaches or updates the adapter now, since no broadcast will arrive for this path.
            refreshPlaylistView();
         }
      }
      else
      {
         // On a fresh start both refresh flags are recomputed from the resources; after recreation
         // the restored values are kept.
         if (savedInstanceState == null)
         {
            needRefreshAction =
               playlistExpandable =
                     Playlist.isExpandable(
                        this,
                        R.array.Audio190199_track_types,
                        R.array.Audio190199_track_files
                     );
         }

         // Only an expansion shows the spinner; a plain load does not.
         if (Audio190199_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }

      // Makes the hardware volume keys adjust music volume while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Ads fill the contentAdLayout container; it is cast to LinearLayout, so the layout must
      // declare it as one.
      AdLoader.loadContentAd(
         this,
         ((LinearLayout) findViewById(R.id.contentAdLayout)));

      WindowManager wm =
         (WindowManager)
            getSystemService(Context.WINDOW_SERVICE);

      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 tells applyThemeColors to read colors from the toolbar theme instead of using a given
      // color.
      applyThemeColors(-1);
   }

   /**
    * Builds the toolbar menu and prunes Share and Refresh according to the enabling flags, then
    * lets the base class finish with the same inflater.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled)
      {
         MenuItem shareMenuItem =
            menu.findItem(R.id.share);

         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         // Destroy the Share menu item
         menu.removeItem(R.id.share);
      }

      // The Refresh item is kept only for expandable playlists; a pending spinner request is
      // honored once the item exists.
      if (needRefreshAction)
      {
         // Save reference to Refresh menu item so we can show
         // its progress state
         refreshMenuItem =
            menu.findItem(R.id.refresh);

         if (progressStartPending)
         {
            showRefreshAction();
         }
      }
      else
      {
         // Destroy the Refresh menu item
         refreshMenuItem = null;
         // Removing the item, not just hiding it, means onOptionsItemSelected can never see
         // R.id.refresh for a non-expandable playlist.
         menu.removeItem(R.id.refresh);
      }

      return (super.onCreateOptionsMenu(inflater, menu, false));
   }

   /**
    * Checks the radio item in each submenu to match the stored mode each time the menu is shown;
    * any shuffle mode other than SEQUENTIAL checks the on item.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

      if (shuffleMenuItem != null)
      {
         SubMenu subMenu = shuffleMenuItem.getSubMenu();

         if (subMenu != null)
         {
            int menuId;
            Playlist.ShuffleMode mode = loadPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               menuId = R.id.shuffle_mode_off;
            }
            else
            {
               menuId = R.id.shuffle_mode_on;
            }

            MenuItem modeItem = subMenu.findItem(menuId);

            if (modeItem != null)
            {
               modeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

      if (repeatMenuItem != null)
      {
         SubMenu subMenu = repeatMenuItem.getSubMenu();

         if (subMenu != null)
         {
            int menuId;
            Playlist.RepeatMode repeat = loadRepeatMode();

            // Unknown repeat values fall back to checking the off item.
            switch (repeat)
            {
               case OFF:
               {
                  menuId = R.id.repeat_mode_off;
                  break;
               }
               case ONE_TRACK:
               {
                  menuId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  menuId = R.id.repeat_mode_all;
                  break;
               }
               default:
               {
                  menuId = R.id.repeat_mode_off;
                  break;
               }
            }

            MenuItem modeItem = subMenu.findItem(menuId);

            if (modeItem != null)
            {
               modeItem.setChecked(true);
            }
         }
      }

      return (super.onPrepareOptionsMenu(menu));
   }

   /**
    * Dispatches toolbar actions. Shuffle cases leave handled false, so the base class also sees
    * those items; repeat cases report handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.shuffle_mode_on:
         {
            setPlaylistMode(
               Playlist.ShuffleMode.SHUFFLE,
               null);
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setPlaylistMode(
               Playlist.ShuffleMode.SEQUENTIAL,
               null);
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(
                  Playlist.RepeatMode.OFF,
                  null);
               handled = true;
            }

            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(
                  Playlist.RepeatMode.ONE_TRACK,
                  null);
               handled = true;
            }

            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(
                  Playlist.RepeatMode.ALL_TRACKS,
                  null);
               handled = true;
            }
            else
            {
               handled = false;
            }

            break;
         }
         // Always shows the no-current-track toast; it never scrolls the list.
         case R.id.goto_current_track:
         {
            Toast.makeText(
               this,
               R.string.no_current_track,
               Toast.LENGTH_LONG).show();

            handled = true;
            break;
         }
         // Saves the scroll position and play state first so they survive the list being replaced
         // by the expanded playlist.
         case R.id.refresh:
         {
            savePlaybackState();
            expandPlaylist();
            handled = true;

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            break;
         }
         // Stopping goes through a service intent with the service's own stop action, so the
         // service handles it like any external stop request.
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent stopIntent =
                  new Intent(
                     audioService.getStopAction(),
                     null,
                     Audio190199.this,
                     audioService.getClass()
                  );

               startService(stopIntent);
            }

            handled = true;
            break;
         }
         // Share text prefers live service data. Example: service prepared, now playing "Song" and
         // the item has a display URL, so the body is listening_to formatted with "Song", then a
         // space and the item URI.
         case R.id.share:
         {
            String shareBody = "";

            // An unprepared service falls through to the local playlist's current item, formatted
            // by describeTrack.
            if (audioService != null
               && audioService.isPrepared())
            {
               String nowPlayingText =
                  audioService.getNowPlayingText();

               // The no_track placeholder is not treated as real now-playing text.
               if (nowPlayingText != null && nowPlayingText.length() > 0
                  && !nowPlayingText.equals(getString(R.string.no_track)))
               {
                  shareBody =
                     getString(R.string.listening_to, nowPlayingText);
               }

               AudioItem currentItem =
                  audioService.getCurrentItem();

               if (currentItem != null && currentItem.hasDisplayUrl())
               {
                  if (shareBody.length() > 0)
                  {
                     shareBody += " ";
                  }

                  shareBody += currentItem.uri;
               }
            }
            else if (playlist != null)
            {
               int trackIndex = playlist.getCurrentIndex();

               if (trackIndex != -1)
               {
                  AudioItem playlistItem = playlist.getCurrentItem();

                  shareBody = describeTrack(playlistItem);
               }
            }

            // Nothing usable found, so the app label is shared instead, formatted with the same
            // listening_to string.
            if (shareBody.length() == 0)
            {
               shareBody = getString(
                  R.string.listening_to,
                  ActivityUtils.getAppLabel(this, appLabelId));
            }

            Intent shareIntent =
               new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            startActivity(shareIntent);

            handled = true;
            break;
         }
         default:
         {
            handled = false;
            break;
         }
      }

      // Unhandled items go to the base class, which covers items such as home navigation.
      return (handled || super.onOptionsItemSelected(item));
   }

   /**
    * The request code is the permission type, so each case applies its own sound type to
    * pendingTrackIndex on a grant. Whatever the outcome, both pending fields are reset afterwards.
    */
   @Override
   public void onRequestPermissionsResult(
         int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case RINGTONE_PERMISSION_TYPE:
         {
            // An empty results array, as the platform gives when the request is interrupted,
            // counts as a refusal.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }
         case NOTIFICATION_PERMISSION_TYPE:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }
         case ALARM_PERMISSION_TYPE:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Returning from the system write-settings screen: the decision re-reads canWriteSettings
    * instead of the result code, then continues with the storage step for the remembered type and
    * track.
    */
   @Override
   protected void onActivityResult(
      int requestCode, int resultCode, Intent data)
   {
      if (requestCode == WRITE_SETTINGS_REQUEST)
      {
         if (canWriteSettings())
         {
            // Both pending values must still be set; a cancel path elsewhere may already have
            // cleared them.
            if (pendingPermissionType != -1
               && pendingTrackIndex != -1)
            {
               requestStoragePermission(pendingPermissionType, pendingTrackIndex);
            }
         }
         else
         {
            // User did not grant WRITE_SETTINGS -
            // cancel our pending operation
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Item IDs are playlist positions set in onCreateTrackMenu and groups choose the action. Any
    * known group marks the event handled; unknown groups and position -1 go to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled;
      int position = item.getItemId();

      if (position != -1)
      {
         switch (item.getGroupId())
         {
            // Only records the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case TRACK_INFO_MENU_GROUP:
            {
               if (playlist != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);

                  if (audioItem != null)
                  {
                     audioItem.trackType.isLive();

                     gettingTrackInfoItem =
                        audioItem;

                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }

               break;
            }
            case PLAY_SINGLE_MENU_GROUP:
            {
               playTrackAt(position);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case PLAY_TRACK_MENU_GROUP:
            {
               playTrackAt(position);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            }
            // Pauses only if the service holds this playlist and the chosen row is its current
            // track; pausing from another row does nothing.
            case PAUSE_SINGLE_MENU_GROUP:
            {
               if (audioService != null && playlist != null
                  &&
                     (playlist.isSamePlaylist(audioService.getPlaylist())
                        &&
                           playlist.isCurrentIndex(position)
                     )
                  )
               {
                  // As with every other service command here, the start index goes to 0 and
                  // auto-play is turned off first.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent pauseIntent =
                     new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio190199.this,
                        audioService.getClass()
                     );

                  startService(pauseIntent);
               }

               break;
            }
            case STOP_SINGLE_MENU_GROUP:
            {
               if (audioService != null && playlist != null
                  &&
                     (playlist.isSamePlaylist(audioService.getPlaylist())
                        &&
                           playlist.isCurrentIndex(position)
                     )
                  )
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent stopIntent =
                     new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio190199.this,
                        audioService.getClass()
                     );

                  startService(stopIntent);
               }

               break;
            }
            // Resets the cached size to 0. For the track now playing it also rewinds to the start;
            // for other tracks it needs the cache service. The list redraws only when something
            // changed.
            case CLEAR_CACHE_SINGLE_MENU_GROUP:
            {
               boolean intercepted = false;

               if (audioService != null && playlist != null)
               {
                  if (playlist.isSamePlaylist(audioService.getPlaylist())
                     &&
                        playlist.isCurrentIndex(position)
                     )
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null)
                     {
                        String uri = playlist.getUri(position);
                        audioCacheService.setItemSize(uri, 0);
                     }

                     intercepted = true;
                  }
                  else if (audioCacheService != null)
                  {
                     // Without a cache service nothing is reset for a non-current track and the
                     // list is left as is.
                     String uri = playlist.getUri(position);
                     audioCacheService.setItemSize(uri, 0);
                     intercepted = true;
                  }

                  if (intercepted)
                  {
                     RecyclerView.Adapter adapter =
                           playlistView.getAdapter();

                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }

               break;
            }
            // Deletes through the cache service when it is bound, otherwise asks AudioCacheService
            // to do it with an intent carrying the track URI.
            case DELETE_CACHE_SINGLE_MENU_GROUP:
            {
               if (playlist != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);

                  if (audioItem != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     }
                     else
                     {
                        Intent deleteIntent =
                              new Intent(
                                    "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                        deleteIntent.putExtra(
                              "com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI",
                              audioItem.uri);

                        startService(deleteIntent);
                     }
                  }
               }

               break;
            }
            // Shares one track's description, falling back to the app label; a missing playlist or
            // item produces an error toast instead.
            case SHARE_MENU_GROUP:
            {
               if (shareMenuEnabled)
               {
                  Intent shareIntent = null;

                  if (playlist != null)
                  {
                     AudioItem audioItem =
                        playlist.getItem(position);

                     String shareBody;

                     if (audioItem != null)
                     {
                        shareBody = describeTrack(audioItem);

                        if (shareBody.length() == 0)
                        {
                           shareBody = getString(
                              R.string.listening_to,
                              ActivityUtils.getAppLabel(this, appLabelId));
                        }

                        shareIntent =
                           new Intent(Intent.ACTION_SEND);

                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                     }
                     else
                     {
                        Toast.makeText(
                           this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }

               break;
            }
            // Queues a download and asks for playback when done (third argument true, or the
            // AUTOPLAY extra true on the intent path). Live streams and non-cacheable items are
            // skipped.
            case QUEUED_MENU_GROUP:
            {
               if (playlist != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);

                  if (audioItem != null && audioItem.isCacheable()
                     && !audioItem.trackType.isLive())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.downloadFile(
                              audioItem.uri,
                              false, true);
                     }
                     else
                     {
                        Intent downloadIntent =
                              new Intent(
                                    "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                        downloadIntent.putExtra(
                              "com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI",
                              audioItem.uri);

                        downloadIntent.putExtra(
                              "com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY",
                              true);

                        startService(downloadIntent);
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }

               break;
            }
            // Same as the queued case but with auto-play off, so the file is only fetched.
            case DOWNLOAD_NOPLAY_MENU_GROUP:
            {
               if (playlist != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);

                  if (audioItem != null && audioItem.isCacheable()
                     && !audioItem.trackType.isLive())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.downloadFile(
                              audioItem.uri,
                              false, false);
                     }
                     else
                     {
                        Intent downloadIntent =
                              new Intent(
                                    "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                        downloadIntent.putExtra(
                              "com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI",
                              audioItem.uri);

                        downloadIntent.putExtra(
                              "com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY",
                              false);

                        startService(downloadIntent);
                     }
                  }
               }

               break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case CANCEL_DOWNLOAD_MENU_GROUP:
            {
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);

                  if (audioItem != null)
                  {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }

               break;
            }
            // Setting a sound needs write-settings first and storage second. Example: without
            // write-settings the user is sent to the system screen; onActivityResult then
            // continues with requestStoragePermission for type 1 and the same position.
            case RINGTONE_MENU_GROUP:
            {
               if (ringtoneMenuEnabled)
               {
                  boolean hasSettingsPermission =
                     canWriteSettings();

                  if (hasSettingsPermission)
                  {
                     requestStoragePermission(RINGTONE_PERMISSION_TYPE, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(RINGTONE_PERMISSION_TYPE, position);
                  }
               }

               break;
            }
            case NOTIFICATION_MENU_GROUP:
            {
               if (notificationMenuEnabled)
               {
                  boolean hasSettingsPermission =
                     canWriteSettings();

                  if (hasSettingsPermission)
                  {
                     requestStoragePermission(NOTIFICATION_PERMISSION_TYPE, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(NOTIFICATION_PERMISSION_TYPE, position);
                  }
               }

               break;
            }
            case ALARM_MENU_GROUP:
            {
               if (alarmMenuEnabled)
               {
                  boolean hasSettingsPermission =
                     canWriteSettings();

                  if (hasSettingsPermission)
                  {
                     requestStoragePermission(ALARM_PERMISSION_TYPE, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(ALARM_PERMISSION_TYPE, position);
                  }
               }

               break;
            }
            // Returns directly so the handled flag below is not set for groups this class does not
            // own.
            default:
            {
               return (super.onContextItemSelected(item));
            }
         }

         handled = true;
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }

      return (handled);
   }

   /**
    * Creates the two managed dialogs; the platform keeps the instances, so removeDialog is used to
    * force them to be rebuilt.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         // Indeterminate spinner shown while track details load; cancelling it stops the running
         // task.
         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog progressDialog =
               new ProgressDialog(this);

            dialog = progressDialog;

            progressDialog.setMessage(
               getString(R.string.getting_track_info));

            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     // Removing the dialog discards the cached instance so the next showDialog
                     // call builds a fresh one.
                     if (trackInfoTask != null)
                     {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  }
               }
            );

            break;
         }
         // Info dialog built around trackInfoView; both OK and cancel clear showingTrackInfo so a
         // later state save no longer asks to restore it.
         case DIALOG_TRACK_INFO:
         {
            trackInfoView =
               LayoutInflater.from(this).inflate(
                  R.layout.audio_track_info, null);

            dialog =
                  new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                              new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                    showingTrackInfo = false;
                                 }
                              }
                        )
                        .setOnCancelListener(
                              new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    showingTrackInfo = false;
                                 }
                              }
                        )
                        .create();

            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return (dialog);
   }

   /**
    * Runs each time a managed dialog is shown. For the info dialog it fills the text from the
    * trackInfo fields; for the progress dialog it starts the background lookup.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO)
      {
         // Filling needs both the open-dialog flag and the inflated view.
         if (showingTrackInfo
            && trackInfoView != null)
         {
            TextView titleTextView =
                  trackInfoView.
                        findViewById(R.id.title_text);

            if (titleTextView != null)
            {
               // A null or empty title shows the track_has_no_title text instead.
               if (trackInfoTitle != null
                  && trackInfoTitle.length() > 0)
               {
                  titleTextView.setText(trackInfoTitle);
               }
               else
               {
                  titleTextView.setText(
                        getString(R.string.track_has_no_title));
               }
            }

            // Each field has a heading, a divider line and a text view; all three are shown when
            // the field has text and removed from layout (GONE) when it is null or empty. Album,
            // year, stream status and description follow the same pattern.
            View artistHeadingView =
               trackInfoView.findViewById(R.id.artist_heading);

            View artistLineView =
               trackInfoView.findViewById(R.id.artist_line);

            TextView artistTextView =
               trackInfoView.
                     findViewById(R.id.artist_text);

            if (trackInfoArtist != null
               && trackInfoArtist.length() > 0)
            {
               if (artistHeadingView != null)
               {
                  artistHeadingView.setVisibility(View.VISIBLE);
               }

               if (artistLineView != null)
               {
                  artistLineView.setVisibility(View.VISIBLE);
               }

               if (artistTextView != null)
               {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeadingView != null)
               {
                  artistHeadingView.setVisibility(View.GONE);
               }

               if (artistLineView != null)
               {
                  artistLineView.setVisibility(View.GONE);
               }

               if (artistTextView != null)
               {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            // Album section, same show or hide rule as artist.
            View albumHeadingView =
               trackInfoView.findViewById(R.id.album_heading);

            View albumLineView =
               trackInfoView.findViewById(R.id.album_line);

            TextView albumTextView =
               trackInfoView.
                     findViewById(R.id.album_text);

            if (trackInfoAlbum != null
               && trackInfoAlbum.length() > 0)
            {
               if (albumHeadingView != null)
               {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }

               if (albumLineView != null)
               {
                  albumLineView.setVisibility(View.VISIBLE);
               }

               if (albumTextView != null)
               {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeadingView != null)
               {
                  albumHeadingView.setVisibility(View.GONE);
               }

               if (albumLineView != null)
               {
                  albumLineView.setVisibility(View.GONE);
               }

               if (albumTextView != null)
               {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            // Year section, same show or hide rule.
            View yearHeadingView =
               trackInfoView.findViewById(R.id.year_heading);

            View yearLineView =
               trackInfoView.findViewById(R.id.year_line);

            TextView yearTextView =
               trackInfoView.
                     findViewById(R.id.year_text);

            if (trackInfoYear != null
               && trackInfoYear.length() > 0)
            {
               if (yearHeadingView != null)
               {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }

               if (yearLineView != null)
               {
                  yearLineView.setVisibility(View.VISIBLE);
               }

               if (yearTextView != null)
               {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeadingView != null)
               {
                  yearHeadingView.setVisibility(View.GONE);
               }

               if (yearLineView != null)
               {
                  yearLineView.setVisibility(View.GONE);
               }

               if (yearTextView != null)
               {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            // Stream status section, filled only from live stream metadata by showTrackInfo.
            View shoutcastHeadingView =
               trackInfoView.findViewById(R.id.shoutcast_heading);

            View shoutcastLineView =
               trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastTextView =
               trackInfoView.
                     findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null
               && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeadingView != null)
               {
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
               }

               if (shoutcastLineView != null)
               {
                  shoutcastLineView.setVisibility(View.VISIBLE);
               }

               if (shoutcastTextView != null)
               {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeadingView != null)
               {
                  shoutcastHeadingView.setVisibility(View.GONE);
               }

               if (shoutcastLineView != null)
               {
                  shoutcastLineView.setVisibility(View.GONE);
               }

               if (shoutcastTextView != null)
               {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            // Description section; it is also the only one that restores the saved scroll
            // position.
            View descriptionHeadingView =
               trackInfoView.findViewById(R.id.description_heading);

            View descriptionLineView =
               trackInfoView.findViewById(R.id.description_line);

            TextView descriptionTextView =
               trackInfoView.
                     findViewById(R.id.description_text);

            if (trackInfoDescription != null
               && trackInfoDescription.length() > 0)
            {
               if (descriptionHeadingView != null)
               {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }

               if (descriptionLineView != null)
               {
                  descriptionLineView.setVisibility(View.VISIBLE);
               }

               if (descriptionTextView != null)
               {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView =
                     trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     // Posted so the scroll runs after the dialog has laid out its content;
                     // scrolling earlier would be limited to the unmeasured height.
                     scrollView.post(
                        new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        }
                     );
                  }
               }
            }
            else
            {
               if (descriptionHeadingView != null)
               {
                  descriptionHeadingView.setVisibility(View.GONE);
               }

               if (descriptionLineView != null)
               {
                  descriptionLineView.setVisibility(View.GONE);
               }

               if (descriptionTextView != null)
               {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         // Create background task to get track information
         final AudioItem item = gettingTrackInfoItem;

         // A null item means there is nothing to look up, so the dialog is closed with an error
         // toast further down.
         if (item != null)
         {
            // Live streams use a metadata fetch keyed by URI; other tracks read tag information
            // from the file or asset.
            if (item.trackType.isLive())
            {
               // A stream whose last lookup came back empty, or a null URI, skips the network step
               // and shows the dialog with empty metadata at once.
               if (differsFromLastError(item.uri))
               {
                  gettingTrackInfoItem = item;

                  MetadataFetchTask.ResultCallback listener =
                        new MetadataFetchTask.ResultCallback()
                        {
                           @Override
                           public void onMetadata(TrackMetadata result)
                           {
                              showTrackInfo(item, result);
                           }
                        };

                  MetadataFetchTask metadataTask =
                        new MetadataFetchTask(listener);

                  trackInfoTask = metadataTask;

                  // The task is kept in trackInfoTask so cancelling the progress dialog or
                  // destroying the activity can stop it.
                  metadataTask.execute(new String[] { item.uri });
               }
               else
               {
                  showTrackInfo(
                        item, TrackMetadata.empty());
               }
            }
            else
            {
               // Callback for file and asset lookups: it clears the fetch state, then posts the
               // dialog swap so dialogs and fields change on the handler's thread.
               gettingTrackInfoItem = item;

               TrackInfoCallback listener =
                     new TrackInfoCallback()
                     {
                        @Override
                        public void onTrackInfo(final TrackInfo result)
                        {
                           trackInfoTask = null;
                           gettingTrackInfoItem = null;

                           if (handler != null)
                           {
                              handler.post(
                                    new Runnable()
                                    {
                                       @Override
                                       public void run()
                                       {
                                          removeDialog(DIALOG_GETTING_TRACK_INFO);

                                          trackInfoTitle = item.title;
                                          // A null result leaves artist, album and year empty, and
                                          // the stream status is always empty for these tracks.
                                          trackInfoArtist = (result != null) ? result.artist : "";
                                          trackInfoAlbum = (result != null) ? result.album : "";
                                          trackInfoYear = (result != null) ? result.year : "";
                                          trackInfoShoutcast = "";
                                          trackInfoDescription = item.description;

                                          // A new dialog always starts at the top of the
                                          // description.
                                          trackInfoScrollY = 0;
                                          showingTrackInfo = true;
                                          showDialog(DIALOG_TRACK_INFO);
                                       }
                                    }
                              );
                           }
                        }
                     };

               // Assets are opened through the AssetManager; anything else is treated as a file
               // URI.
               if (item.isAsset())
               {
                  AssetTrackInfoTask assetTask =
                        new AssetTrackInfoTask(listener);

                  trackInfoTask = assetTask;

                  try
                  {
                     String filePath = item.uri;
                     // Without a playlist the fixed playlist folder is used. Example: folder "F"
                     // and uri "a.mp3" give "F/a.mp3"; a null or empty folder uses the uri alone.
                     String folder = playlist != null ? playlist.folder : "Audio190199/playlist_663724_341420_190199";

                     String assetPath =
                           (folder != null && !"".equals(folder))
                              ? (folder + "/" + filePath)
                              : filePath;

                     // openFd can throw IOException for missing or compressed assets, which leads
                     // to the catch below.
                     assetTask.execute(
                           new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     // The fetch state is cleared before the dialog is removed so a later save
                     // does not claim a lookup is still running.
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;

                     if (handler != null)
                     {
                        handler.post(
                              new Runnable()
                              {
                                 @Override
                                 public void run()
                                 {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio190199.this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                                 }
                              }
                        );
                     }
                  }
               }
               else
               {
                  FileInfoTask fileTask =
                        new FileInfoTask(listener);

                  trackInfoTask = fileTask;

                  fileTask.execute(new String[] { item.uri });
               }
            }
         }
         else
         {
            // Cannot get information about null track
            if (handler != null)
            {
               handler.post(
                  new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio190199.this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                     }
                  }
               );
            }
         }
      }
   }

   /**
    * Refreshes the player type and binds the service if no bind is active or pending, then
    * registers the three receivers and syncs the controls with whatever state is available.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // Prevents a second bind while the first is still pending or connected.
      if (!serviceBound
         && (!serviceStartRequested))
      {
         serviceStartRequested = true;

         // Bind the service so its lifecycle is tied to the Activity
         Intent serviceIntent =
            new Intent(
               "com.gartalio.lengkap.lagu.duet.roma.irama.audio.action.START",
               null,
               Audio190199.this,
               AudioService.class
            );

         // The bind intent carries player type 0, the same value the play button sends.
         serviceIntent.putExtra(
            "com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE",
            0
         );

         // BIND_AUTO_CREATE creates the service when needed; the connection callback then finishes
         // setup.
         bindService(
            serviceIntent,
            playbackConnection,
            Context.BIND_AUTO_CREATE
         );
      }

      // Subscribes to the service's state, text, position, track and error broadcasts; only
      // STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR change anything in the
      // receiver.
      if (audioServiceReceiver == null)
      {
         IntentFilter serviceFilter =
            new IntentFilter(
               "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED");

         serviceFilter.addAction(
            "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED");

         serviceFilter.addAction(
            "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED");

         serviceFilter.addAction(
            "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED");

         serviceFilter.addAction(
            "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR");

         // Actions and category must match the broadcasts the services send or nothing is
         // received.
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver =
            new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            registerReceiver(
               audioServiceReceiver, serviceFilter);
         }
      }

      // Listens for results from SetRingtoneService.
      if (setRingtoneReceiver == null)
      {
         IntentFilter ringtoneFilter =
            new IntentFilter(
               "com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET");

         ringtoneFilter.addAction(
            "com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR");

         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver =
            new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
         {
            registerReceiver(
               setRingtoneReceiver, ringtoneFilter);
         }
      }

      // Listens for the playlist manager's load, save, expand and error broadcasts.
      if (playlistManagerReceiver == null)
      {
         IntentFilter managerFilter =
            new IntentFilter(
               "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_LOADED");

         managerFilter.addAction(
            "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

         managerFilter.addAction(
            "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_SAVED");

         managerFilter.addAction(
            "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

         managerFilter.addAction(
            "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.ERROR");

         managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver =
            new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            registerReceiver(
               playlistManagerReceiver, managerFilter);
         }
      }

      // Update seekBar
      setupPlaybackControls();
   }

   /**
    * Returning from the background with an expandable playlist reuses the manager's state: an
    * EXPANDED status triggers a fresh expansion and a SAVED status reloads the saved file with the
    * default max age.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdLoader.refresh();

         PlaylistStatus status =
            Audio190199_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(Audio190199_PlaylistManager.DEF_MAX_AGE_MILLISECS);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Saves list position and play state each time the screen leaves the foreground.
      savePlaybackState();
      configRetained = false;
   }

   /**
    * Empty override, so leaving the screen triggers nothing extra here.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Writes the keys onCreate reads back; the names must match exactly.
    */
   @Override
   public void onSaveInstanceState(Bundle savedState)
   {
      // Always call the superclass so it can save the view hierarchy state
      super.onSaveInstanceState(savedState);

      // Only an in-progress fetch stores its item, so its presence alone tells onCreate that track
      // info is pending.
      if (gettingTrackInfoItem != null)
      {
         savedState.putParcelable("GettingTrackInfo",
            gettingTrackInfoItem);
      }

      savedState.putString("LastBad7Html", lastErrorHtml);

      savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog view only while the dialog is open;
      // otherwise the last stored offset is saved.
      if (showingTrackInfo
         && trackInfoView != null)
      {
         View scrollView =
               trackInfoView.findViewById(
                     R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedState.putString("TrackInfoTitle", trackInfoTitle);
      savedState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedState.putString("TrackInfoArtist", trackInfoArtist);
      savedState.putString("TrackInfoYear", trackInfoYear);
      savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedState.putString("TrackInfoDescription", trackInfoDescription);

      // Persists the spinner request, the Refresh flag and the expandable flag so the recreated
      // menu matches the current one.
      savedState.putBoolean("StartProgressWhenActionReady", progressStartPending);
      savedState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // Always call the superclass so it can restore the view hierarchy
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Marks the stop as part of a configuration change; the flag is reset in onPause.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configRetained = true;
      return (super.onRetainCustomNonConfigurationInstance());
   }

   /**
    * Tears down what onStart set up: saves an expandable playlist unless the manager is busy,
    * cancels the cache sync, unbinds, unregisters receivers, drops cached views and hides the
    * spinner.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Save the playlist (if needed)
      if (playlistExpandable)
      {
         // Skipping the save while the manager is saving or expanding avoids starting a second
         // write of the same file.
         if (!Audio190199_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds when a bind was only requested as well, so a connection still in progress is
      // released.
      if (serviceBound || serviceStartRequested)
      {
         // Unbind the service
         unbindService(playbackConnection);
         serviceBound = false;
         serviceStartRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Nulling seekBar also ends the progressUpdater loop, which stops when it finds no seek bar.
      titleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Cancels a pending lookup so its callback does not try to show dialogs on a destroyed
      // activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      gettingTrackInfoItem = null;
      audioService = null;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   // Event handlers
   @Override
   public void onClick(View v)
   {
      // Routes control taps by view ID; each service command is sent as a startService intent
      // built from the service's own action names.
      if (v != null)
      {
         int viewId = v.getId();

         // Play hands the current playlist to the service and starts it at the playlist's current
         // index, or at 0 when there is no playlist.
         if (viewId == R.id.play)
         {
            if (audioService != null)
            {
               // Make sure service has up-to-date playlist
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent startIntent =
                  new Intent(
                     audioService.getPlayAction(),
                     null,
                     Audio190199.this,
                     audioService.getClass()
                  );

               int index = 0;

               if (playlist != null)
               {
                  index = playlist.getCurrentIndex();
               }

               startIntent.putExtra(
                     "com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX",
                     index);

               startIntent.putExtra(
                     "com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE",
                     0);

               startService(startIntent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               Intent pauseIntent =
                  new Intent(
                     audioService.getPauseAction(),
                     null,
                     Audio190199.this,
                     audioService.getClass()
                  );

               startService(pauseIntent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               Intent stopIntent =
                  new Intent(
                     audioService.getStopAction(),
                     null,
                     Audio190199.this,
                     audioService.getClass()
                  );

               startService(stopIntent);
            }
         }
         else if (viewId == R.id.prev)
         {
            // Previous is sent to the service only while it holds this playlist; otherwise it just
            // moves the local current index and redraws the rows.
            if (isPlaylistPlaying())
            {
               Intent prevIntent =
                  new Intent(
                     audioService.getPreviousAction(),
                     null,
                     Audio190199.this,
                     audioService.getClass()
                  );

               startService(prevIntent);
            }
            else if (playlist != null)
            {
               playlist.previous();

               RecyclerView.Adapter adapter =
                  playlistView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.next)
         {
            if (isPlaylistPlaying())
            {
               Intent nextIntent =
                  new Intent(
                     audioService.getNextAction(),
                     null,
                     Audio190199.this,
                     audioService.getClass()
                  );

               startService(nextIntent);
            }
            else if (playlist != null)
            {
               // A MANUAL advance moves the local selection as the user pressed next, without
               // starting playback.
               playlist.advance(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter =
                  playlistView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode mode = loadPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setPlaylistMode(
                  Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setPlaylistMode(
                  Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat)
         {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; any other value is left
            // unchanged.
            Playlist.RepeatMode repeat =
               loadRepeatMode();

            switch (repeat)
            {
               case OFF:
               {
                  setRepeatMode(
                     Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));

                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(
                     Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));

                  break;
               }
               case ALL_TRACKS:
               {
                  setRepeatMode(
                     Playlist.RepeatMode.OFF,
                     getString(R.string.repeat_is_off));

                  break;
               }
               default:
               {
                  break;
               }
            }
         }
      }
   }

   /**
    * Negative positions come from rows that are not tracks and are ignored.
    */
   @Override
   public void onTrackSelected(int position)
   {
      if (position >= 0)
      {
         // Play the selected track
         playTrackAt(position);

         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Adds one entry per enabled action, each using the track position as its item ID. Invalid
    * positions get no entries, and the ringtone entry also needs a phone radio.
    */
   @Override
   public void onCreateTrackMenu(ContextMenu menu, int position)
   {
      if (playlist != null
         && playlist.isValidIndex(position))
      {
         AudioItem item =
            playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);

            // Track info is offered only for a real item; a null item still gets the sound and
            // share entries under a generic header.
            menu.add(
               TRACK_INFO_MENU_GROUP, position, 0,
               R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(
               R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled
            && hasCellularService())
         {
            // Set as Ringtone
            menu.add(
               RINGTONE_MENU_GROUP, position, 0,
               R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled)
         {
            // Set as Notification Sound
            menu.add(
               NOTIFICATION_MENU_GROUP, position, 0,
               R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled)
         {
            // Set as Alarm Sound
            menu.add(
               ALARM_MENU_GROUP, position, 0,
               R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled)
         {
            // Share
            menu.add(
               SHARE_MENU_GROUP, position, 0,
               R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * A windowColor of -1 keeps the existing control background; the toolbar color is then passed
    * to applyThemeColors, where -1 means use the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int windowColor, int toolbarColor)
   {
      if (windowColor != -1)
      {
         this.toolbarColor = windowColor;

         final LinearLayout musicControls =
            findViewById(R.id.music_controls);

         if (musicControls != null)
         {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      applyThemeColors(toolbarColor);
   }

   /**
    * Looks the view up once and caches it; with no time view in the layout the text is dropped
    * silently.
    */
   private void setCurrentTime(String currentTime)
   {
      TextView timeTextView = currentTimeView;

      if (timeTextView == null)
      {
         timeTextView =
            findViewById(R.id.time_current);
      }

      if (timeTextView != null)
      {
         timeTextView.setText(currentTime);
      }

      // Storing the found view also lets the blink timer and stopTimeBlinking reach it.
      currentTimeView = timeTextView;
   }

   private void setTotalTime(String totalTime)
   {
      TextView timeTextView = totalTimeView;

      if (timeTextView == null)
      {
         timeTextView =
            findViewById(R.id.time_total);
      }

      if (timeTextView != null)
      {
         timeTextView.setText(totalTime);
      }

      totalTimeView = timeTextView;
   }


   /**
    * statusText is updated even when no title view exists, so saved state still holds the latest
    * title.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      TextView titleTextView = titleView;

      if (titleTextView == null)
      {
         titleTextView =
            findViewById(R.id.track_title);
      }

      if (titleTextView != null)
      {
         titleTextView.setText(title);
      }

      titleView = titleTextView;
   }


   /**
    * Starts a manager expansion. A skeleton playlist with folder, modes and owner is published
    * first through the static setter, then the intent carries the resource array IDs, the file
    * name and a save-after flag; the spinner shows until PLAYLIST_EXPANDED or an error arrives.
    */
   private void expandPlaylist()
   {
      Intent serviceIntent;
      Context appContext = getApplicationContext();

      serviceIntent =
         new Intent(
            "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.action.EXPAND",
            null,
            appContext,
            Audio190199_PlaylistManager.class
         );

      Playlist.PlaylistExpander expander =
         new Playlist.PlaylistExpander(this);

      expander.folder =
         "Audio190199/playlist_663724_341420_190199";

      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = loadPlaylistMode();
      expander.repeatMode = loadRepeatMode();
      expander.ownerClassName = Audio190199.this.getClass().getName();

      Audio190199_PlaylistManager.setCurrentPlaylist(
         expander.build());

      // Resource IDs, not contents, are sent; the manager reads the arrays itself.
      serviceIntent.putExtra(
         "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio190199_track_files
         );

      serviceIntent.putExtra(
         "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio190199_track_titles
      );

      serviceIntent.putExtra(
         "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio190199_track_descriptions
      );

      serviceIntent.putExtra(
         "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio190199_track_types
      );

      serviceIntent.putExtra(
            "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
            "Audio190199_playlist.json"
      );

      serviceIntent.putExtra(
         "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true
      );

      startService(serviceIntent);

      // The spinner is shown now; hiding it relies on the manager broadcasting a result.
      showRefreshAction();
   }

   /**
    * Syncs the seek bar with the service. It is enabled only while the service holds this
    * playlist; then a prepared track sets max, position and both time labels, and playing
    * schedules the once-a-second updater.
    */
   private void setupPlaybackControls()
   {
      // Set up SeekBar for track progress display/control
      SeekBar trackSeekBar =
         findViewById(R.id.seekbar);

      // The field is updated even when the view is missing, which also stops the progress loop.
      seekBar = trackSeekBar;

      if (trackSeekBar != null)
      {
         if (audioService != null
            && isPlaylistPlaying())
         {
            trackSeekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
               // Update SeekBar
               int duration =
                  audioService.getDuration();

               trackSeekBar.setMax(duration);

               // Set the current track name
               TextView titleView =
                  this.titleView;

               // Only when no title view is cached yet is the title fetched from the service here.
               if (titleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position =
                  audioService.getPosition();

               // A position of -1 from the service means unknown and is shown as 0:00.
               if (position != -1)
               {
                  trackSeekBar.setProgress(position);

                  // Update text view with current playback time
                  String curDur = TimeFormatter.format(position);
                  setCurrentTime(curDur);
               }
               else
               {
                  trackSeekBar.setProgress(0);

                  // Update text view with current playback time
                  String curDur = "0:00";
                  setCurrentTime(curDur);
               }

               // Duration -1 is shown as 0:00.
               duration =
                  audioService.getDuration();

               if (duration != -1)
               {
                  String duText =
                     TimeFormatter.format(duration);

                  setTotalTime(duText);
               }
               else
               {
                  String duText = "0:00";
                  setTotalTime(duText);
               }

               // If service is playing, update the SeekBar every second
               if (audioService.isPlaying())
               {
                  // Each playing tick reposts itself, so calling this again while playing can
                  // leave two update loops running side by side.
                  trackSeekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               // Update SeekBar
               trackSeekBar.setProgress(0);
            }

            // Only changes made by the user's finger move playback, and only while the service
            // holds this playlist; updates coming from the service just refresh the label.
            trackSeekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener()
               {
                  @Override
                  public void onProgressChanged(
                     SeekBar seekBar, int progress, boolean fromUser )
                  {
                     if (fromUser
                        && audioService != null)
                     {
                        if (isPlaylistPlaying())
                        {
                           audioService.seekTo(progress);
                        }

                        // Update text view with current playback time
                        String curDur = TimeFormatter.format(progress);
                        setCurrentTime(curDur);
                     }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar)
                  {
                     // Do nothing
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar)
                  {
                     // Do nothing
                  }
               }
            );

            // A connected service with this playlist decides the button state from its actual
            // playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // Disabled when no service is bound or it plays a different playlist.
            trackSeekBar.setEnabled(false);
         }
      }
   }

   /**
    * Once-a-second position refresher; it reposts itself only while the service is playing and
    * stops once seekBar is null.
    */
   private Runnable progressUpdater =
      new Runnable()
      {
         @Override
         public void run()
         {
            if (audioService != null)
            {
               final SeekBar trackSeekBar =
                  seekBar;

               if (trackSeekBar != null)
               {
                  int position =
                     audioService.getPosition();

                  // Update text view with current playback time
                  if (position != -1)
                  {
                     trackSeekBar.setProgress(position);

                     String curDur = TimeFormatter.format(position);
                     setCurrentTime(curDur);
                  }
                  else
                  {
                     trackSeekBar.setProgress(position);

                     String curDur = "0:00";
                     setCurrentTime(curDur);
                  }

                  // A pause or stop ends the loop here; the Playing broadcast restarts it through
                  // setupPlaybackControls.
                  if (audioService.isPlaying())
                  {
                     trackSeekBar.postDelayed(progressUpdater, 1000L);
                  }
               }
            }
         }
      };

   /**
    * Shows Pause only when playing and the service holds this playlist, otherwise Play; either way
    * the looked-up buttons are cached back into the fields.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      if (playing
         && isPlaylistPlaying())
      {
         ImageButton playView =
            playButton;

         if (playView == null)
         {
            playView =
               findViewById(R.id.play);
         }

         if (playView != null)
         {
            playView.setVisibility(View.GONE);
         }

         ImageButton pauseView =
            pauseButton;

         if (pauseView == null)
         {
            pauseView =
               findViewById(R.id.pause);
         }

         if (pauseView != null)
         {
            pauseView.setVisibility(View.VISIBLE);
         }

         playButton =
            playView;

         pauseButton =
            pauseView;
      }
      else
      {
         ImageButton playView =
            playButton;

         if (playView == null)
         {
            playView =
               findViewById(R.id.play);
         }

         if (playView != null)
         {
            playView.setVisibility(View.VISIBLE);
         }

         ImageButton pauseView =
            pauseButton;

         if (pauseView == null)
         {
            pauseView =
               findViewById(R.id.pause);
         }

         if (pauseView != null)
         {
            pauseView.setVisibility(View.GONE);
         }

         playButton =
            playView;

         pauseButton =
            pauseView;
      }
   }

   /**
    * Asks the manager to load the saved playlist file; maxAge is passed through unchanged, and the
    * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent serviceIntent =
         new Intent(
            "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.action.LOAD",
            null,
            this,
            Audio190199_PlaylistManager.class);

      serviceIntent.putExtra(
            "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
            "Audio190199_playlist.json");

      serviceIntent.putExtra(
            "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

      // Load the playlist
      startService(serviceIntent);
   }

   /**
    * The playlist to save is handed through the manager's static slot before the SAVE intent, so
    * the manager reads it from there.
    */
   private void savePlaylist()
   {
      Intent serviceIntent =
         new Intent(
            "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.action.SAVE",
            null,
            this,
            Audio190199_PlaylistManager.class);

      serviceIntent.putExtra(
            "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
            "Audio190199_playlist.json");

      Audio190199_PlaylistManager.setCurrentPlaylist(
            playlist);

      // Save the playlist
      startService(serviceIntent);
   }

   /**
    * True when the service holds the same playlist as this screen, whether or not audio is
    * actually playing; false with no service or no playlist.
    */
   private boolean isPlaylistPlaying()
   {
      boolean playing = (audioService != null
         && playlist != null);

      if (playing)
      {
         playing =
            playlist.isSamePlaylist(audioService.getPlaylist());
      }

      return (playing);
   }

   /**
    * Marks the position current, hands the playlist to the service and sends a play intent with
    * that index. It needs the adapter's item at that position, so nothing happens before the
    * adapter exists or for an index it cannot resolve.
    */
   private void playTrackAt(int position)
   {
      Playlist currentPlaylist =
         playlist;

      if (currentPlaylist != null)
      {
         currentPlaylist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter =
         (PlaylistAdapter) playlistView.getAdapter();

      AudioItem playItem =
         (adapter != null)
            ? adapter.getItem(position)
            : null;

      if (playItem != null)
      {
         if (audioService != null)
         {
            // Make sure service has up-to-date playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the service
            Intent startIntent =
               new Intent(
                  audioService.getPlayAction(),
                  null,
                  Audio190199.this,
                  audioService.getClass()
               );

            startIntent.putExtra(
                  "com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX",
                  position);

            startService(startIntent);

            // Clearing the cached title view makes the next setup fetch the new track's title.
            titleView = null;

            // If the service is not bound yet, the play intent doubles as the bind intent;
            // otherwise the controls are synced now.
            if (!serviceBound)
            {
               serviceStartRequested = true;

               bindService(
                  startIntent,
                  playbackConnection,
                  Context.BIND_AUTO_CREATE);
            }
            else
            {
               setupPlaybackControls();
            }
         }
      }
   }

   /**
    * Builds the analytics event name from activityTitle: "Audio" lowercased plus "_event" gives
    * "audio_event".
    */
   private static String getAnalyticsEventName()
   {
      return (activityTitle.toLowerCase() + "_event");
   }

   // Blinks the current time while paused
   private void startTimeBlinking()
   {
      if (blinkTimer != null)
      {
         blinkTimer.start();
      }
   }

   // Stops blinking and leaves the current time shown
   private void stopTimeBlinking()
   {
      // Needs the time view; before it has been looked up nothing happens and the timer keeps its
      // state.
      if (blinkTimer != null
         && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // Receives Intents broadcast by AudioService
   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      /**
       * Every broadcast is ignored unless the service holds this playlist, so another screen's
       * playback never changes these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlaylistPlaying())
         {
            if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED"
               .equals(action))
            {
               String stateName =
                  intent.getStringExtra(
                     "com.gartalio.lengkap.lagu.duet.roma.irama.extra.STATE");

               intent.getIntExtra(
                  "com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);

               // stateName must be the name of a PlaybackState constant; valueOf throws for
               // anything else.
               switch (AudioService.PlaybackState.valueOf(stateName))
               {
                  // A track is loading: show its title and the Pause button, stop blinking and
                  // reset progress to 0:00.
                  case Preparing:
                  {
                     if (audioService != null)
                     {
                        setTrackTitle(audioService.getNowPlayingText());
                     }

                     updatePlayPauseButtons(true);

                     stopTimeBlinking();

                     // Update text view with current playback time
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");

                     break;
                  }
                  // Stopped: progress resets to 0:00, Play shows, blinking stops, and a real title
                  // is blanked while the no_track placeholder stays.
                  case Stopped:
                  {
                     // Update text view with current playback time
                     SeekBar trackSeekBar = seekBar;

                     if (trackSeekBar == null)
                     {
                        trackSeekBar =
                           findViewById(R.id.seekbar);

                        seekBar = trackSeekBar;
                     }

                     if (trackSeekBar != null)
                     {
                        trackSeekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");

                     updatePlayPauseButtons(false);

                     stopTimeBlinking();

                     if (statusText != null)
                     {
                        if (!statusText.equals(getString(R.string.no_track)))
                        {
                           setTrackTitle("");
                        }
                     }

                     break;
                  }
                  // Playing re-runs the full control setup, which also restarts the progress loop.
                  case Playing:
                  {
                     setupPlaybackControls();
                     updatePlayPauseButtons(true);

                     stopTimeBlinking();

                     break;
                  }
                  // Paused shows Play and starts the blinking time.
                  case Paused:
                  {
                     updatePlayPauseButtons(false);

                     startTimeBlinking();

                     break;
                  }
                  default:
                  {
                     break;
                  }
               }

               // Redraws every row so per-track playing indicators follow the new state.
               RecyclerView.Adapter adapter = playlistView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED"
               .equals(action))
            {
               // Update text view with current playback time
               if (seekBar != null)
               {
                  // A missing extra reads as position 0.
                  int seekPos = intent.getIntExtra(
                     "com.gartalio.lengkap.lagu.duet.roma.irama.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(seekPos);
                  String curDur = TimeFormatter.format(seekPos);

                  setCurrentTime(curDur);
               }
            }
            else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED"
               .equals(action))
            {
               // Empty text becomes no_track. Example: text "Song" while the service is stopped
               // and the title is not no_track gives an empty title, so a stop is not undone by a
               // late text update.
               String text = intent.getStringExtra(
                  "com.gartalio.lengkap.lagu.duet.roma.irama.extra.NOW_PLAYING_TEXT");

               if (text == null
                  || text.length() == 0)
               {
                  text =
                     getString(R.string.no_track);
               }
               else
               {
                  if (audioService != null)
                  {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                     {
                        if (statusText != null)
                        {
                           if (!statusText.equals(getString(R.string.no_track)))
                           {
                              text = "";
                           }
                        }
                     }
                  }
               }

               setTrackTitle(text);
            }
            else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED"
               .equals(action))
            {
            }
            else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR"
               .equals(action))
            {
               // Errors replace the title with the message; a missing message leaves the title
               // alone.
               String message = intent.getStringExtra(
                  "com.gartalio.lengkap.lagu.duet.roma.irama.extra.ERROR_MESSAGE");

               if (message != null)
               {
                  setTrackTitle(message);
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
         extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * A class that listens for broadcast messages from SetRingtone
    * service.
    */
   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Applies playlist manager results: a loaded or expanded playlist replaces the local one and is
    * synced into the service, a failed load starts an expansion, and expand errors clear the
    * spinner.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action))
         {
            // Computed before the playlist is replaced: true when the service has no playlist or
            // holds the same one, so it may be given the new instance.
            boolean isPlaying =
               (audioService != null)
               && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().
                     isSamePlaylist(playlist)
               );

            Playlist.RepeatMode repeat =
               loadRepeatMode();

            Playlist.ShuffleMode mode =
               loadPlaylistMode();

            // The manager hands the playlist over through its static slot; a null slot leaves the
            // current list untouched.
            Playlist newPlaylist =
               Audio190199_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
               // The stored preference modes override whatever the loaded list carried.
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = mode;

               // Called with the field already set to the new list, so inside the method playlist
               // and the argument are the same object.
               syncServicePlaylist(playlist);

               refreshPlaylistView();

               Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
               updateShuffleIcon(shuffleMode);

               Playlist.RepeatMode repeatMode = loadRepeatMode();
               updateRepeatIcon(repeatMode);

               // Writes the loaded list back out with the preference modes now applied.
               savePlaylist();

               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               setupPlaybackControls();

               // As in onServiceConnected, blinking must be started by hand when the service is
               // already paused on this playlist.
               if (audioService != null
                  && isPlaylistPlaying())
               {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  {
                     startTimeBlinking();
                  }
               }
            }
         }
         else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action))
         {
            // No saved playlist could be loaded, so one is built by expansion.
            expandPlaylist();
         }
         else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action))
         {
            // Same hand-over as the loaded case except for saving, which the expand request
            // already asked the manager to do.
            boolean isPlaying =
               (audioService != null)
                  && (audioService.getPlaylist() == null
                  || audioService.getPlaylist()
                     .isSamePlaylist(playlist)
               );

            Playlist.RepeatMode repeat = loadRepeatMode();
            Playlist.ShuffleMode mode  = loadPlaylistMode();
            Playlist newPlaylist =
               Audio190199_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = mode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();

               Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
               updateShuffleIcon(shuffleMode);

               Playlist.RepeatMode repeatMode = loadRepeatMode();
               updateRepeatIcon(repeatMode);

               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Hidden on every expand result, including when no playlist came back.
            hideRefreshAction();
         }
         else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action))
         {
         }
         else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.ERROR"
            .equals(action))
         {
            String status = intent.getStringExtra(
               "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               // status must name a PlaylistStatus constant; only ERROR_EXPANDING is acted on.
               PlaylistStatus pmStatus =
                  PlaylistStatus.valueOf(status);

               switch (pmStatus)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshAction();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   // Hands a newly loaded playlist to the service, keeping the
   // currently playing track selected when it is the same playlist
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Example: the service holds an old copy of this playlist at index 3 but is playing another
      // item; that item is searched for in the new list, first as an item, then by URI, and the
      // match becomes current.
      if (audioService != null && newPlaylist != null)
      {
         Playlist currentPlaylist =
            audioService.getPlaylist();

         if (currentPlaylist != null)
         {
            // Clears Playlist's cached comparison results before comparing so the lists are not
            // judged by stale matches.
            Playlist.clearMatchCache();

            // Only a service list that is a different object from this screen's playlist goes
            // through the index mapping.
            if (!currentPlaylist.equals(playlist))
            {
               // A service playing an unrelated playlist keeps it; returning here skips the
               // hand-over.
               if (!currentPlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // The service's index is trusted only when its item there equals the item it
               // reports as playing.
               int position =
                  currentPlaylist.getCurrentIndex();

               if (position == -1
                  || !AudioItem.areSame(
                        currentPlaylist.getItem(position),
                        audioService.getCurrentItem()))
               {
                  AudioItem playingItem =
                     audioService.getCurrentItem();

                  if (playingItem != null)
                  {
                     position = newPlaylist.indexOf(playingItem);

                     if (position == -1)
                     {
                        position = newPlaylist.indexOfUri(playingItem.uri);
                     }
                  }
                  else
                  {
                     position = -1;
                  }
               }

               // An index not found in the new list leaves its current index as it was.
               if (newPlaylist.isValidIndex(position))
               {
                  newPlaylist.setCurrentIndex(position);
               }
            }

            // Copies the live playback state into the new list so rows show the right state right
            // away.
            newPlaylist.playbackState =
               audioService.getPlaybackState();
         }

         // Reached both after the mapping and when the service had no playlist at all; the start
         // index falls back to 0 for the new list.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Picks the active tint (theme primary text color when themeColor is -1, otherwise themeColor)
    * and derives the inactive tint from the theme's secondary text color, then tints the controls.
    * Transport buttons, title and times get the active color; shuffle and repeat icons get the
    * inactive one.
    */
   private void applyThemeColors(int themeColor)
   {
      // Get theme active and inactive colors
      int themeRes;

      // If the toolbar theme attribute resolves to 0, activeColor keeps its earlier value.
      if (themeColor == -1)
      {
         themeRes =
            ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

         if (themeRes != 0)
         {
            activeColor = ThemeUtils.getPrimaryTextColor(
               ThemeUtils.wrapTheme(this, themeRes));
         }
      }
      else
      {
         activeColor = themeColor;
      }

      // Starts equal to activeColor so it stays valid when the theme lookup finds no resource.
      inactiveColor = activeColor;

      themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

      if (themeRes != 0)
      {

         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeRes), activeColor);
      }

      ImageView playView = findViewById(R.id.play);

      if (playView != null)
      {
         playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = findViewById(R.id.pause);

      if (pauseView != null)
      {
         pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleTextView = findViewById(R.id.track_title);

      if (titleTextView != null)
      {
         titleTextView.setTextColor(activeColor);
      }

      TextView currentTimeView = findViewById(R.id.time_current);

      if (currentTimeView != null)
      {
         currentTimeView.setTextColor(activeColor);
      }

      ImageView prevView = findViewById(R.id.prev);

      if (prevView != null)
      {
         prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = findViewById(R.id.next);

      if (nextView != null)
      {
         nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // The mode icons start inactive; updateShuffleIcon and updateRepeatIcon re-tint them by the
      // actual mode.
      ImageView shuffleView =
         findViewById(R.id.indicator_shuffle);

      if (shuffleView != null)
      {
         shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView =
         findViewById(R.id.indicator_repeat);

      if (repeatView != null)
      {
         repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeView = findViewById(R.id.time_total);

      if (totalTimeView != null)
      {
         totalTimeView.setTextColor(activeColor);
      }
   }

   /**
    * Chooses drawable and tint per repeat mode: OFF and unknown show the plain icon in the
    * inactive color, ONE_TRACK shows the single-track icon and ALL_TRACKS the plain icon, both in
    * the active color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeat)
   {
      ImageView imageButton =
         findViewById(R.id.indicator_repeat);

      if (imageButton != null)
      {
         switch (repeat)
         {
            case OFF:
            {
               imageButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );

               imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

               break;
            }
            case ONE_TRACK:
            {
               imageButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
               );

               imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

               break;
            }
            case ALL_TRACKS:
            {
               imageButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );

               imageButton.setColorFilter(
                  ThemeUtils.getThemeColor(this,
                     R.attr.colorPrimary));

               imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               imageButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );

               imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies a shuffle mode to both playlists, redraws the icon, stores the mode name in
    * preferences and toasts when text is given. SHUFFLE reshuffles the local list each time it is
    * chosen.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      // The service playlist can be the same object as the local one; hasSameOrder then prevents a
      // second shuffle.
      Playlist servicePlaylist = (audioService != null)
         ? audioService.getPlaylist()
         : null;

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Only reshuffle the service playlist if it does not
            // already share our shuffle order
            if (playlist != null ? !servicePlaylist.hasSameOrder(playlist)
               : true)
            {
               // Reached when there is no local playlist or the service order differs from it.
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      // The same preference file and keys are read by loadPlaylistMode and loadRepeatMode; commit
      // writes synchronously so an immediate reload sees the new value.
      SharedPreferences prefs =
         getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor =
            prefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null
         && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }

   /**
    * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing was stored. The stored
    * name must be a ShuffleMode constant, or valueOf throws.
    */
   private Playlist.ShuffleMode loadPlaylistMode()
   {
      Playlist.ShuffleMode playlistMode = null;
      SharedPreferences prefs =
         getSharedPreferences(
            "com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity",
            Context.MODE_PRIVATE);

      if (prefs != null)
      {
         String modeName = prefs.getString(
               "PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name());

         playlistMode =
            Playlist.ShuffleMode.valueOf(modeName);
      }

      // Reached only when the preference file is unavailable; the local playlist, then the
      // service, then SEQUENTIAL supply the mode.
      if (playlistMode == null)
      {
         playlistMode = (playlist != null)
            ? playlist.shuffleMode
            : (audioService != null)
               ? audioService.getShuffleMode()
               : Playlist.ShuffleMode.SEQUENTIAL;
      }

      return (playlistMode);
   }

   /**
    * Sends the repeat mode to the service first, then the local playlist, then updates the icon
    * and stores the name under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeat);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeat;
      }

      updateRepeatIcon(repeat);

      SharedPreferences prefs =
            getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor =
               prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeat.name());
            editor.commit();
         }
      }

      if (toastText != null
            && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }

   /**
    * Mirror of loadPlaylistMode for repeat, defaulting to OFF.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs =
            getSharedPreferences(
                  "com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity",
                  Context.MODE_PRIVATE);

      if (prefs != null)
      {
         String modeName = prefs.getString(
               "REPEAT_MODE",
               Playlist.RepeatMode.OFF.name());

         repeatMode =
                  Playlist.RepeatMode.valueOf(modeName);
      }

      if (repeatMode == null)
      {
         repeatMode = (playlist != null)
               ? playlist.repeatMode
               : (audioService != null)
                  ? audioService.getRepeatMode()
                  : Playlist.RepeatMode.OFF;
      }

      return (repeatMode);
   }

   /**
    * SEQUENTIAL and unknown modes reset the plain shuffle drawable with the inactive tint; SHUFFLE
    * only re-tints the current drawable.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton imageButton =
         findViewById(R.id.indicator_shuffle);

      if (imageButton != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
            {
               imageButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
               );

               imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE:
            {
               imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               imageButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
               );

               imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Stores list scroll and playback position in the activity's own preferences, separate from the
    * shared mode file. A list with no fully visible row stores index 0.
    */
   private void savePlaybackState()
   {
      LinearLayoutManager layout =
         layoutManager;

      if (layout != null)
      {
         int listIndex =
            layout.findFirstCompletelyVisibleItemPosition();

         if (listIndex == -1)
         {
            listIndex = 0;
         }

         SharedPreferences prefs =
            getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);

               // Play state and current track are written only when a playlist exists; the scroll
               // index is always written.
               if (playlist != null)
               {
                  editor.putString(
                     "playerState", playlist.playbackState.name()
                  );

                  editor.putInt(
                     "currentTrack", playlist.getCurrentIndex()
                  );
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Creates the adapter on first use or points the existing one at the current playlist, scrolls
    * back to the saved row, then starts track 0 if a reload is pending and the service is stopped,
    * or paused on another playlist.
    */
   void refreshPlaylistView()
   {
      if (playlistView != null)
      {
         if (playlistView.getAdapter() == null)
         {
            PlaylistAdapter adapter =
                  new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio190199);

            playlistView.setAdapter(adapter);
         }
         else
         {
            PlaylistAdapter adapter =
                  (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences prefs =
                  getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            // Defaults to row 0 when no scroll position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         if (reloadPending
            && playlist != null
            && audioService != null)
         {
            boolean samePlaylist =
               playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped()
               || (audioService.isPaused()
                     && (!samePlaylist)))
            {
               playTrackAt(0);
            }

            reloadPending = false;
         }
      }
   }

   /**
    * Ignores null or empty messages and reuses one toast for all of them.
    */
   private void showToast(String message)
   {
      if (message != null
            && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the position is valid,
    * the track is not live and, for ringtones, that the phone has a radio; each failure gets its
    * own toast. Passing them sends the item, folder and type to SetRingtoneService.
    */
   private void setTrackAsSound(int position, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(
         Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item = (playlist.isValidIndex(position))
                  ? playlist.getItem(position)
                  : null;

            if (item != null)
            {
               if (item.trackType.isLive())
               {
                  Toast.makeText(
                     Audio190199.this,
                     getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
               else if (!hasCellularService()
                  && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(
                     Audio190199.this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Set the Ringtone
                  Intent setIntent =
                     new Intent(Audio190199.this, SetRingtoneService.class);

                  setIntent.putExtra(
                     "com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_ITEM",
                     item);

                  setIntent.putExtra(
                     "com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);

                  setIntent.putExtra(
                     "com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_TYPE",
                     ringtoneType);

                  startService(setIntent);
               }
            }
            else
            {
               Toast.makeText(
                  Audio190199.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(
               Audio190199.this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(
            Audio190199.this,
            getString(
               R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for toasts; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {

      String typeName;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            typeName = getString(R.string.ringtone);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            typeName = getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_ALARM:
         {
            typeName = getString(R.string.alarm_sound);
            break;
         }
         default:
         {
            throw new IllegalArgumentException(
               "Invalid type: " + type);
         }
      }

      return (typeName);
   }

   /**
    * A device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no cellular service;
    * it gates the ringtone entry and the ringtone setting.
    */
   private boolean hasCellularService()
   {
      boolean hasCellular = false;
      TelephonyManager manager =
         (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);

      if (manager == null)
      {
         // If TelephonyManager was not available, assume
         // phone has cellular service:
         hasCellular = true;
      }
      else
      {
         hasCellular =
            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      }

      return (hasCellular);
   }

   /**
    * With no Refresh item yet the request is remembered in progressStartPending so
    * onCreateOptionsMenu can apply it once the menu is built.
    */
   private void showRefreshAction()
   {
      final MenuItem item = refreshMenuItem;

      if (item != null)
      {
         MenuItemCompat.setActionView(item, R.layout.refresh_action_progress);
         progressStartPending = false;
      }
      else
      {
         progressStartPending = true;
      }
   }

   /**
    * Always clears the pending request, even when there is no menu item to update.
    */
   void hideRefreshAction()
   {
      final MenuItem item = refreshMenuItem;

      if (item != null)
      {
         MenuItemCompat.setActionView(item, (View) null);
      }

      progressStartPending = false;
   }

   /**
    * Builds share text. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", then
    * a space and the URI if it is displayable, then wrapped in listening_to. A missing title uses
    * the URI alone; an empty result stays empty.
    */
   private String describeTrack(AudioItem item)
   {
      String trackDescription;

      if (item != null)
      {
         trackDescription = item.title;

         if (trackDescription != null
            && trackDescription.length() > 0)
         {
            boolean hasArtist =
               (item.artist != null && item.artist.length() > 0);

            boolean hasAlbum =
               (item.album != null && item.album.length() > 0);

            boolean hasYear =
               (item.year != null && item.year.length() > 0);

            if (hasArtist || hasAlbum || hasYear)
            {
               String details = trackDescription + " (";

               if (hasArtist)
               {
                  details += item.artist;

                  if (hasAlbum)
                  {
                     details += ", " + item.album;
                  }

                  if (hasYear)
                  {
                     details += ", " + item.year;
                  }
               }
               else if (hasAlbum)
               {
                  details += item.album;

                  if (hasYear)
                  {
                     details += ", " + item.year;
                  }
               }
               else if (hasYear)
               {
                  details += item.year;
               }

               trackDescription = details + ")";
            }

            if (item.hasDisplayUrl())
            {
               if (trackDescription.length() > 0)
               {
                  trackDescription += " ";
               }

               trackDescription += item.uri;
            }
         }
         else
         {
            trackDescription =
               (item.uri != null && item.uri.length() > 0)
                  ? item.uri
                  : "";
         }
      }
      else
      {
         trackDescription = "";
      }

      trackDescription = trackDescription.length() > 0
            ? getString(R.string.listening_to, trackDescription) : "";

      return (trackDescription);
   }

   /**
    * Write-settings approval exists only from Android M; older versions always report true.
    */
   private boolean canWriteSettings()
   {
      return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? Settings.System.canWrite(this)
            : true);
   }

   /**
    * Stores the pending request, then asks the user before opening the system write-settings
    * screen for this package; any answer but OK, or a cancel, clears the pending values.
    */
   private void requestWriteSettingsPermission(
         final int permissionType, final int trackIndex)
   {
      pendingPermissionType = permissionType;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                     intent.setData(Uri.parse(
                           "package:com.gartalio.lengkap.lagu.duet.roma.irama"));

                     // The result comes back to onActivityResult under WRITE_SETTINGS_REQUEST,
                     // which continues the chain.
                     startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  {
                     pendingPermissionType = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
                  default:
                  {
                     pendingPermissionType = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingPermissionType = -1;
               pendingTrackIndex = -1;
            }
         }
      );
   }

   /**
    * Stores the pending request, then either explains and asks, asks directly, or, when storage
    * permission is already held, sets the sound at once and clears the pending values.
    */
   private void requestStoragePermission(
         int permissionType, int trackIndex)
   {
      pendingPermissionType = permissionType;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(
         this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Explain the request to the user before asking again
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // Reads pendingPermissionType at click time, so the request code is
                           // whatever is pending when the user confirms.
                           ActivityCompat.requestPermissions(
                              Audio190199.this,
                              new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingPermissionType
                           );

                           break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                           // Cancel the pending request and reset requesting variables
                           pendingPermissionType = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                        default:
                        {
                           // Cancel the pending request and reset requesting variables
                           pendingPermissionType = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     // Cancel the pending request and reset requesting variables
                     pendingPermissionType = -1;
                     pendingTrackIndex = -1;
                  }
               }
            );
         }
         else
         {
            // The permission type is the request code, matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
               this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
               permissionType
            );
         }
      }
      else
      {
         // Permission is granted - set the track as sound
         switch (permissionType)
         {
            case RINGTONE_PERMISSION_TYPE:
            {
               setTrackAsSound(
                  trackIndex,
                  RingtoneManager.TYPE_RINGTONE);

               break;
            }
            case NOTIFICATION_PERMISSION_TYPE:
            {
               setTrackAsSound(
                  trackIndex,
                  RingtoneManager.TYPE_NOTIFICATION);

               break;
            }
            case ALARM_PERMISSION_TYPE:
            {
               setTrackAsSound(
                  trackIndex,
                  RingtoneManager.TYPE_ALARM);

               break;
            }
            default:
               break;
         }

         pendingPermissionType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * One listener serves both buttons, so callers tell them apart by the which argument; a cancel
    * by back or outside touch goes to the separate cancel listener.
    */
   private void showConfirmDialog(String message,
      DialogInterface.OnClickListener onClick,
      DialogInterface.OnCancelListener onCancel)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClick)
         .setNegativeButton(android.R.string.cancel, onClick)
         .setOnCancelListener(onCancel)
         .create()
         .show();
   }

   /**
    * True only for a non-empty URI whose path from the cache service names an existing file; false
    * whenever the cache service is missing.
    */
   private boolean isCachedFileOnDisk(String fileUri)
   {
      return (audioCacheService != null
         && fileUri != null
         && fileUri.length() > 0
         && new File(audioCacheService.getFilePath(fileUri)).exists());
   }

   /**
    * Background pass that aligns cache records with the playlist: it drops stale cached flags,
    * queues downloads when auto-queueing is on and fixes play states, and returns whether anything
    * changed so onPostExecute can redraw the list.
    */
   final class CacheSyncTask
      extends AsyncTask
   {
      /**
       * Read without null checks in both doInBackground and onPostExecute, so it must be assigned
       * before the task runs.
       */
      Audio190199 activity;

      @Override
      protected void onCancelled()
      {
         // Do nothing
      }

      @Override
      protected void onPostExecute(Object result)
      {
         Boolean modified = (Boolean) result;

         // The list is redrawn only when the pass was not cancelled and something changed.
         if (!isCancelled()
               && modified
               && activity.playlistView != null)
         {
            RecyclerView.Adapter adapter =
                  activity.playlistView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected Object doInBackground(Object[] params)
      {
         boolean hasModified;

         if (activity.playlist != null
               && activity.audioCacheService != null)
         {
            // Cache settings are read once per run so the whole pass works from one consistent
            // view.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isQueueEnabled();

            if (activity.audioService != null)
            {
               // Only the item the service is playing from this playlist is treated as current;
               // otherwise an empty item is used, which matches no track.
               boolean isPlaying = activity.playlist.isSamePlaylist(
                     activity.audioService.getPlaylist());

               AudioItem playingItem =
                     isPlaying
                           ? activity.audioService.getCurrentItem()
                           : AudioItem.empty();

               int trackCount = activity.playlist.size();
               hasModified = false;

               // Checks for cancellation on every step so onStop can end a long pass early.
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String fileUri = item.uri;
                     boolean isCurrentItem = item.isSameAs(playingItem);

                     if (activity.audioCacheService
                           .containsItem(fileUri))
                     {
                        CacheItem cacheItem =
                              activity.audioCacheService
                                    .getItem(fileUri);

                        // Drop the cached flag when caching is off or
                        // the file is no longer on disk
                        if (cacheItem.cached
                              && !(cacheEnabled
                                    && activity.isCachedFileOnDisk(fileUri)))
                        {
                           activity.audioCacheService
                                 .setItemCached(fileUri, false);

                           hasModified = true;
                        }

                        // State is read from the record fetched before any flag change in this
                        // pass.
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued items start downloading only when auto-queueing is on and the
                        // item is cacheable and not live.
                        if (autoDownload
                            && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isCacheable()
                                 && !item.trackType.isLive())
                           {
                              activity.audioCacheService.downloadFile(
                                    item.uri, false, false);
                           }
                        }
                        else if (((cacheState == CacheItem.CacheState.PLAYING)
                                 ||
                                 (cacheState == CacheItem.CacheState.STREAMING))
                              && (!isPlaying || !isCurrentItem))
                        {
                           // Any other row still marked as playing or streaming is reset to
                           // STOPPED.
                           activity.audioCacheService.setItemStatus(
                                 fileUri, CacheItem.CacheState.STOPPED);

                           hasModified = true;
                        }
                     }

                     // The current item's state follows the service: streaming, playing from file,
                     // or paused; a stopped service leaves it unchanged.
                     if (isPlaying && isCurrentItem)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setItemStatus(
                                    fileUri, CacheItem.CacheState.STREAMING);

                              hasModified = true;
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(
                                    fileUri, CacheItem.CacheState.PLAYING);

                              hasModified = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setItemStatus(
                                 fileUri, CacheItem.CacheState.PAUSED);

                           hasModified = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a playback service only the cached flags are checked.
               int trackCount = activity.playlist.size();
               hasModified = false;

               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String fileUri = item.uri;

                     if (activity.audioCacheService.containsItem(fileUri)
                           && activity.audioCacheService.getItem(fileUri).cached
                           && !(cacheEnabled
                                 && activity.isCachedFileOnDisk(fileUri)))
                     {
                        activity.audioCacheService
                              .setItemCached(fileUri, false);

                        hasModified = true;
                     }
                  }
               }
            }
         }
         else
         {
            if (activity.playlist != null)
            {
               AudioCacheService cacheService =
                  activity.audioCacheService;
            }

            // Nothing to reconcile without both a playlist and a cache service.
            hasModified = false;
         }

         Boolean modified = new Boolean(hasModified);
         return (modified);
      }
   }

   /**
    * False for a null URI, which sends the caller down the no-fetch path.
    */
   private boolean differsFromLastError(String streamUri)
   {
      return ((streamUri != null)
         && !(streamUri.equals(lastErrorHtml)));
   }

   /**
    * Ends a metadata lookup: clears the fetch state, then on the handler swaps the progress dialog
    * for the info dialog, building the title and status text from the result.
    */
   void showTrackInfo(
      final AudioItem item, final TrackMetadata result)
   {
      trackInfoTask = null;
      gettingTrackInfoItem = null;

      if (handler != null)
      {
         handler.post(
            new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);

                  // A null result, or the exact instance TrackMetadata.empty() returns, counts as
                  // no information.
                  if (result == null
                     ||
                        result == TrackMetadata.empty())
                  {
                     // Unable to get Shoutcast information
                     trackInfoTitle = item.title;
                     trackInfoShoutcast = "";
                  }
                  else
                  {
                     String eol = System.getProperty("line.separator");

                     // A non-empty stream title is placed under the item title after a blank line;
                     // for example "Radio" and "Song" give "Radio", an empty line, then "Song".
                     if (result.getStreamTitle().length() > 0)
                     {
                        trackInfoTitle =
                           item.title + eol + eol + result.getStreamTitle();
                     }
                     else
                     {
                        trackInfoTitle = item.title;
                     }

                     // The status block lists online or offline, then current and unique
                     // listeners, peak, maximum and bitrate, one per line.
                     trackInfoShoutcast =
                        ((result.online != 0)
                           ?
                              getString(R.string.metadata_status_online)
                           :
                              getString(R.string.metadata_status_offline))
                        + eol + getString(R.string.metadata_current_listeners,
                           Integer.valueOf(result.currentListeners),
                           Integer.valueOf(result.uniqueListeners))
                        + eol + getString(R.string.metadata_peak_listeners,
                           Integer.valueOf(result.peakListeners))
                        + eol + getString(R.string.metadata_max_listeners,
                           Integer.valueOf(result.maxListeners))
                        + eol + getString(R.string.metadata_bitrate,
                           Integer.valueOf(result.bitrate));
                  }

                  // Live streams have no tag data, so artist, album and year are always cleared
                  // here.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;

                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                  // A stream whose lookup gave no status is not fetched again.
                  if (item.trackType.isLive() && (result == null || result == TrackMetadata.empty()))
                  {
                     lastErrorHtml = item.uri;
                  }
               }
            }
         );
      }
   }
}

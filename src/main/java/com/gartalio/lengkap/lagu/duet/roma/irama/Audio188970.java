/*
 * Shows a list of audio tracks with a play bar and drives a bound AudioService through
 * start-service intents, reflecting its broadcasts in the seek bar, title and buttons only while
 * the service holds this screen's playlist. The playlist is built straight from resource arrays,
 * or for expandable lists is loaded, expanded and saved by Audio188970_PlaylistManager, whose
 * broadcasts replace the playlist field and pass it to the service. Track context menus lead to
 * ringtone, notification and alarm assignment behind permission round trips, sharing, cache
 * actions and a track-info dialog. onStart binds and registers receivers; onStop undoes both.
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
import android.graphics.Color;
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own listener for button clicks, row taps and row context menus; refreshList
 * passes this same instance three times to the PlaylistAdapter it creates, so all three callbacks
 * land in the methods below.
 */
public class Audio188970 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    @Override
    public void onTrackSelected(int pos) {
        if (pos >= 0) {
            playTrack(pos);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem audioItem = playlist.getItem(pos);
                // The header shows the track title and the info entry is added only when the
                // playlist returns an item; otherwise a generic header is used and no info entry
                // exists.
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the enabled flag and a device that reports
                // telephony; the other entries depend only on their own flags.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }


    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int pos;
        boolean retval = false;
        pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                // Group 13 cancels a download, but only through a bound cache service; when
                // audioCacheService is null nothing is sent.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    retval = true;
                    break;

                case 1:

                    // Setting a sound takes two grants in turn: the system write-settings
                    // permission first, then external storage. Without write-settings the choice
                    // is parked in the pending fields and resumed from onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(RINGTONE_TYPE_RINGTONE, pos);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, pos);
                        }
                    }

                    retval = true;
                    break;

                case 2:

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(RINGTONE_TYPE_NOTIFICATION, pos);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, pos);
                        }
                    }

                    retval = true;
                    break;

                case 3:

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(RINGTONE_TYPE_ALARM, pos);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, pos);
                        }
                    }

                    retval = true;
                    break;

                case 4:

                    // The share text comes from describeItem; when the item has neither a title
                    // nor a URI that text is empty and the app label is shared instead.
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityUtils.getAppLabel(this, appLabelId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    retval = true;
                    break;

                // Group 11 queues a download that starts playing once fetched, and group 12 a
                // plain download; the third downloadFile argument matches the AUTOPLAY extra of
                // the fallback intent. Live streams and items that are not cacheable are skipped.
                case 11:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    retval = true;
                    break;

                case 12:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    retval = true;
                    break;

                // The chosen item is stored in gettingTrackInfoItem before the progress dialog is
                // shown, because onPrepareDialog reads that field to start the fetch.
                case 6:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.trackType.isLive()) {
                                gettingTrackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                gettingTrackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        }
                    }

                    retval = true;
                    break;

                // Groups 14 and 15 both simply play the row, exactly like tapping it.
                case 14:

                    playTrack(pos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    retval = true;
                    break;


                case 15:

                    playTrack(pos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    retval = true;
                    break;

                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // row is its current track; for any other row the action is swallowed without
                // effect.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    retval = true;
                    break;

                case 17:

                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    retval = true;
                    break;

                // Group 18 rewinds the current track to 0 and resets its recorded cache size to 0;
                // for another row only the size is reset, and only when the cache service is
                // bound. The list is redrawn whenever one of these changes was made.
                case 18:

                    if (audioService != null && playlist != null) {
                        boolean changedState = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            }
                            changedState = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            changedState = true;
                        }

                        if (changedState) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    retval = true;
                    break;

                // Group 19 deletes the cached file for the row, through the bound service or else
                // through a DELETE intent carrying the URI.
                case 19:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    retval = true;
                    break;
                default:
                    retval = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Builds the share text. Example: title "Song", album "Best", artist "Duo", no year, and a
     * URL item whose uri is U gives "Song (Best, Duo) U", wrapped in the listening_to string. With
     * no title the URI alone is used, or an empty string when there is none.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty. The parts are joined by ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Only items whose hasDisplayUrl() is true get their URI appended. In this branch
                // the title is never empty, so the separating space is always added.
                if (item.hasDisplayUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }

            text = title;
        }

        // The result is non-empty only when some text was found, which lets both share paths
        // detect the empty case and fall back to the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the sound type and row first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingPermissionItem. The internal type (1, 2 or 3)
     * doubles as the permission request code, so the result switch can tell which sound was being
     * set.
     */
    private void requestStorageAndSetSound(int ringtoneType,
                                           int pos) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionItem = pos;
        int checkResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees a confirm
            // dialog; OK requests the permission, while Cancel, any other button or dismissing
            // clears both pending fields so a later result cannot act on a stale row.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                // showConfirmDialog gives the same listener to both buttons, so
                                // the button code decides between requesting and abandoning.
                                switch (button) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio188970.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No rationale needed: request directly, again with the internal type as the
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Storage already granted: the internal type is mapped to the RingtoneManager constant
            // that setTrackAsSound and getSoundTypeName expect. A value outside 1 to 3 sets
            // nothing, yet the pending fields are still cleared.
            switch (ringtoneType) {
                case RINGTONE_TYPE_RINGTONE:
                    setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Looks up the total-time view once and keeps it; if the layout has no such view the text is
     * silently dropped. setCurrentTimeText follows the same pattern.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Always yields "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expects a RingtoneManager type, not the internal RINGTONE_TYPE_ codes. The internal alarm
     * code 3 is not RingtoneManager.TYPE_ALARM (4), so passing it here would reach the default
     * branch and throw IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing how old the saved copy
     * may be. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.action.LOAD",
                null, this, Audio188970_PlaylistManager.class);

        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", "Audio188970_playlist.json");
        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);

        startService(intent);
    }

    /**
     * Checks run in this order, each failure ending in a toast: external storage mounted, a
     * playlist present, a valid row, the track not a live stream, and, for ringtones only, a
     * device with telephony. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type; its answer arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int pos,
                                 int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the choice and asks for confirmation. OK opens the system screen for changing
     * settings, scoped to this package, with request code REQUEST_CHANGE_SYSTEM_SETTINGS; the
     * pending fields stay set so onActivityResult can resume. Cancel or dismissing clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType,
                                                int pos) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionItem = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int button) {
                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gartalio.lengkap.lagu.duet.roma.irama"));
                                startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Moves the local playlist cursor, then reads the row's item from the adapter, which must be a
     * PlaylistAdapter for the cast to hold. Nothing is sent unless both an item and a service
     * instance exist; the service gets this playlist plus a play intent with TRACK_INDEX.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }


        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(pos);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX", pos);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar call refresh the title
            // from the service, since it sets the title only when this view is null.
            trackTitleView = null;
            // If the binding was lost, rebind with the same intent; onServiceConnected then calls
            // updateSeekBar, so only the bound case updates it here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Before API 23 there is no runtime check for this permission, so true is returned; from API
     * 23 the platform answer is used.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a manager reporting
     * PHONE_TYPE_NONE, as on a device without a cellular radio, returns false, which hides the
     * ringtone entry and blocks ringtone assignment.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Internal sound type 1 to 3 of a pending "set as sound" request, or -1 when none;
     * pendingPermissionItem holds the row position. Both are always set together and reset
     * together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling, and
     * kept across recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Color.WHITE is compared in onCreate as a marker meaning the label id has not been loaded
     * yet.
     */
    int appLabelId = Color.WHITE;
    private Playlist playlist;
    /**
     * Refreshed in onStart from the default play mode preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These views are found lazily and cached; trackTitleView and seekBar are reset to null in
     * onStop so they are looked up again after the activity returns.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingLoader;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * When true, the first track is played once both a playlist and the service are available (see
     * onServiceConnected and refreshList). onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean playlistExpandable;
    /**
     * Vertical scroll of the info dialog, saved across recreation and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only while the progress dialog is working, and
     * saved so a recreated activity knows a fetch was running.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup gave nothing; isChangedHtml returns false
     * for it, so that stream's info is shown without fetching again. Written from a handler
     * callback, read in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * Recomputed from the toolbar theme by applyThemeColors: tintColor for main controls and
     * active indicators, activeTintColor for inactive shuffle and repeat icons.
     */
    private int tintColor = 0xDFFFFFFF;
    private int activeTintColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * Set when the framework asks for a non-configuration instance and reset in each onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested is raised as soon as
     * bindService is called so onStart does not bind twice. onStop unbinds when either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects, which is why every cache action also has an
     * intent-based fallback.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate which context and options menu entries exist; they all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu entry is kept; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private CacheStatusTask cacheStatusTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * The three sound codes are also used as permission request codes; the two dialog ids are the
     * keys for showDialog and the managed dialog callbacks.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, so posted work from task callbacks runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private static boolean initialFlag = true;

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private int rotation = -1;

    /**
     * Each tick flips the current-time text between visible and invisible, making the time blink
     * while playback is paused. The Paused state starts it; Playing, Preparing and Stopped stop it
     * and force the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Receives the AudioService instance through the ServiceBinder's stored reference, marks the
     * binding, and refreshes the seek bar.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // The blink starts on connect if the service is paused and either no playlist is
            // loaded yet or the service is playing this one.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && (playlist == null || isPlayingPlaylist())) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles playlists: a service with no or an empty playlist gets this one; if it
            // already holds the same playlist, the activity adopts the service's instance so
            // current index and playback state match, and the adapter is pointed at it. A service
            // playing a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh waiting for the service plays the first track now that the service
                // exists.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators read the stored preferences, so they are correct even before any playlist
            // loads.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    audioCacheService = (AudioCacheService) binder.serviceReference.get();
                    cacheServiceBound = true;
                    // Points the shared cache service at this activity's own cache file as soon as
                    // it connects.
                    audioCacheService.switchCache("Audio188970_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheServiceBound = false;
                    // Drops any loader tied to the cache binding that went away.
                    pendingLoader = null;
                }
            };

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
        // Whether the up navigation target exists is answered by the shared static
        // NavigationHelper.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up controls and the list, restores saved state, then picks where the playlist comes
     * from. When the manager is not already loading, an expandable playlist is loaded from its
     * saved JSON and arrives later by broadcast, while a fixed one is built at once from resource
     * arrays. When the manager is already busy, only the flags are restored and the spinner is
     * shown if it is expanding. Sound, ad, rotation and colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio188970_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            // If the stub produced nothing, it is hidden so no empty bar takes space.
            if (controls == null) {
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener(this);
        }

        ImageButton repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == Color.WHITE) {
            appLabelId = ActivityUtils.getAppLabelId(this);
        }

        boolean restoringTrackInfo = false;

        // restoringTrackInfo is true if a fetch was running or the dialog was open; it later
        // forces the saved playlist to be reloaded with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title text; setTrackTitle also stores it again in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // Starting another load while the manager is still loading is avoided; the running one
        // will broadcast its result.
        if (!Audio188970_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio188970_track_types,
                    R.array.Audio188970_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: after a normal start the saved playlist may be up to one day old
                // (86,400,000 ms); when track info is being restored the age limit is 0.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
            } else {
                // A fixed playlist is built in the same way expandPlaylist seeds one, but with the
                // four track arrays added, and shown at once since no broadcast will come.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio188970/playlist_663724_341420_188970";
                expander = expander.addTracks(this,
                        R.array.Audio188970_track_files,
                        R.array.Audio188970_track_titles,
                        R.array.Audio188970_track_descriptions,
                        R.array.Audio188970_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {

            // Without saved state the expandable flag must be computed here, since it was not read
            // from a bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio188970_track_types,
                        R.array.Audio188970_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio188970_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Color.WHITE tells applyThemeColors to derive the tint from the toolbar theme;
        // onToolbarSwatchReady may apply a real foreground later.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are created once per id and then reused, so only fixed parts are set here;
     * onPrepareDialog fills content on every show. The info view is kept in trackInfoView for that
     * purpose.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                Dialog alertDialog;
                LayoutInflater inflater = LayoutInflater.from(Audio188970.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                alertDialog = new android.support.v7.app.AlertDialog.Builder(Audio188970.this)
                        .setTitle(R.string.info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int w) {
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

                dialog = alertDialog;
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;


                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog builds a fresh one. Nothing happens if no task was
                // recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * On every show of the info dialog the five sections are filled from the trackInfo fields; a
     * section whose value is null or empty has its heading, divider and text all set to GONE. For
     * the progress dialog, showing it starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title still shows the no-title text rather than hiding the section.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out; it only happens when a description is shown, since that is the
                            // only scrolling content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = gettingTrackInfoItem;
            // With no item the dialog is closed and a toast shown; both are posted to the handler
            // so they run after this prepare call returns.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showToast(getString(R.string.no_current_track_to_get_info_for));
                        }
                    });
                }
            } else {
                // Live streams fetch stream metadata unless this URI previously gave nothing.
                // Example: lastBadHtml equal to the stream's URI skips the fetch and shows the
                // dialog immediately with empty metadata.
                if (audioItem.trackType.isLive()) {
                    final AudioItem theAudioItem = audioItem;
                    if (isChangedHtml(theAudioItem.uri)) {
                        gettingTrackInfoItem = theAudioItem;
                        MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback() {
                            @Override
                            void onMetadata(TrackMetadata result) {
                                showTrackInfo(theAudioItem, result);
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(theAudioItem.uri);
                    } else {
                        showTrackInfo(theAudioItem, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem theAudioItem = audioItem;
                    gettingTrackInfoItem = theAudioItem;
                    // For files and assets the callback ignores the TrackInfo it receives and
                    // shows the info dialog with empty metadata, so only the title and description
                    // appear.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        void onTrackInfo(TrackInfo result) {
                            showTrackInfo(theAudioItem, TrackMetadata.empty());
                        }
                    };

                    if (theAudioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filePath = theAudioItem.uri;
                            // Asset paths are relative to the playlist folder. Example: folder "F"
                            // and uri "t.mp3" open "F/t.mp3"; an empty folder leaves "t.mp3"
                            // unchanged.
                            String assetFolder = playlist != null ? playlist.folder : "Audio188970/playlist_663724_341420_188970";
                            if (assetFolder != null && !"".equals((assetFolder))) {
                                filePath = assetFolder + "/" + filePath;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the handler below then clears the fetch state and
                            // reports the error instead of leaving the progress dialog open.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_could_not_get_track_info,
                                                theAudioItem.title));
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(theAudioItem.uri);
                    }
                }
            }
        }
    }

    /**
     * Called from fetch callbacks. It clears the fetch state at once and posts the UI work to the
     * handler, which closes the progress dialog, fills the trackInfo fields and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem theAudioItem,
                               final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String separator = System.getProperty("line.separator");

                    // Metadata counts as real only when it is non-null and not the shared empty
                    // instance. Example: title "Radio" with stream title "Song" gives "Radio", a
                    // blank line, then "Song"; an empty stream title leaves just "Radio".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String description = metadata.getStreamTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = theAudioItem.title + separator +
                                    separator +
                                    metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = theAudioItem.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // The status block holds five lines joined by the system line separator:
                        // offline when online is 0 and online otherwise, then current with unique
                        // listeners, peak, maximum and bitrate.
                        sb.append((metadata.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online))).append(separator).
                                append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator).
                                append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator).
                                append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator).
                                append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = theAudioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so those sections are hidden;
                    // only title, status block and the item description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theAudioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose lookup gave no status is not fetched again.
                    if (theAudioItem.trackType.isLive() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = theAudioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URL different from lastBadHtml. Example: a null URL gives
     * false, so a live item without a URI is shown at once with empty metadata.
     */
    private boolean isChangedHtml(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearMatchCache();

                // When the service holds a different playlist object, its current track is carried
                // over only if it is the same playlist; for an unrelated playlist the method
                // returns and the service keeps what it has.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted when the item at that index is still the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist, first as an item and then by URI. Example: the item not found
                    // either way gives -1, and the new playlist's index is left untouched.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    boolean useServiceIndex =
                            serviceIndex != -1
                                    && AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem());
                    int expandedIndex;
                    if (useServiceIndex) {
                        expandedIndex = serviceIndex;
                    } else {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            expandedIndex = newPlaylist.indexOf(serviceItem);
                            if (expandedIndex == -1) {
                                expandedIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            expandedIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(expandedIndex)) {
                        newPlaylist.setCurrentIndex(expandedIndex);
                    }
                }

                // The new playlist takes over the service's playback state so list highlighting
                // matches what is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or held a matching one; startIndex is reset
            // to 0 as everywhere the playlist is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates. LOADED and EXPANDED both adopt the
     * manager's current playlist with the stored shuffle and repeat modes; only LOADED also saves
     * it and updates the seek bar and blink, and only EXPANDED hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or is playing the old one, so it should follow the new one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio188970_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the tracks are expanded from resources instead.
                expandPlaylist();
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio188970_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by hiding the
                    // spinner; other errors leave the screen as is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }

            }
        }
    }

    /**
     * Both buttons share one listener, so callers must check the button code; cancelListener
     * covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingPermissionItem != -1) {
                        requestStorageAndSetSound(pendingPermissionRequest,
                                pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist; PLAYER_TYPE is always 0. Nothing is sent before the service
            // has connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    int index = 0;
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX", index);
                    intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback. isPlayingPlaylist being true guarantees audioService is not null.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change is persisted and confirmed with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running track-info fetch and drops the service reference; the binding itself was
        // already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and playlist state each time the screen leaves the
        // foreground; refreshList reads the scroll position back.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem current = submenu.findItem(id);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem current = submenu.findItem(id);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);

        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a return to this screen: an EXPANDED status expands
        // again, a SAVED status reloads the saved copy if it is at most one day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio188970_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The track being fetched is saved only while a fetch is running. Its presence on restore
        // sets restoringTrackInfo.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // These keys must match the ones read in onCreate exactly, including "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);


        // The scroll position is read from the dialog only while it is open; otherwise the key is
        // not written and a restore falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(Audio188970.this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio188970_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden even if expansion continues; on restart onRestart rereads the
        // manager status.
        hideRefreshAction();
    }

    /**
     * A Color.WHITE background is treated as no swatch and leaves the control bar color alone; the
     * foreground is always passed on for tinting.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != Color.WHITE) {
            swatchColor = background;

            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shuffle on tints the current icon with tintColor; sequential or any other mode resets the
     * icon and uses activeTintColor, so the two states differ by color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SHUFFLE:
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in tintColor;
     * OFF and any other mode use the plain icon in activeTintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while the service reports playing and
     * is playing this playlist, play in every other case, including when another playlist is
     * playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Color.WHITE as foreground means "take the primary text color of the toolbar theme", if that
     * theme attribute resolves; any other value is used directly. activeTintColor starts equal to
     * tintColor and is replaced by the theme's secondary text color when the theme resolves.
     */
    private void applyThemeColors(int foreground) {
        if (foreground == Color.WHITE) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            tintColor = foreground;
        }

        activeTintColor = tintColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeTintColor =
                    ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), tintColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(tintColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(tintColor);
        }

        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in activeTintColor; the update indicator methods change them to
        // tintColor when their mode is on.
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(tintColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        // The share entry is pinned to the toolbar with its icon, or removed when sharing is
        // disabled.
        if (shareOptionEnabled) {
            android.view.MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable playlists and its MenuItem stored for the
        // spinner; a spinner requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean retval = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            retval = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle entries leave retval false, so the superclass also receives them; the
            // repeat entries report handled only when a playlist exists.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retval = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retval = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retval = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retval = true;
        } else if (id == R.id.share) {
            String shareText = "";
            // A prepared service supplies the now-playing text, unless it is the no-track
            // placeholder, followed by the current item's URI if it has a display URL. Example:
            // text "Song" and URI U give listening_to("Song") plus " U". Otherwise the local
            // current item is described, and empty text falls back to the app label.
            if (audioService != null && audioService.isPrepared()) {
                String audioTitle = audioService.getNowPlayingText();
                if (audioTitle != null && audioTitle.length() > 0 &&
                        !audioTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, audioTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasDisplayUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ActivityUtils.getAppLabel(this, appLabelId));
            }

            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            retval = true;
        } else if (id == R.id.refresh) {
            // Refresh keeps the list position, then rebuilds the playlist from resources through
            // the manager.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            retval = true;
        }

        if (!retval) {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    /**
     * Seeds the manager's current playlist with one built from a fresh expander carrying folder,
     * source, modes and owner but no tracks added here; the four track arrays travel as resource
     * ids in the intent, with saving requested after expansion. The spinner runs until the
     * EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio188970_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio188970/playlist_663724_341420_188970";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio188970_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188970_track_files);
        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188970_track_titles);
        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188970_track_descriptions);
        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188970_track_types);
        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", "Audio188970_playlist.json");
        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio188970_activity_title);
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards. The
     * list then scrolls to the row saved by saveListState, or row 0 if none was saved.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188970);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                int listIndex = sharedPref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays the first track when the player is stopped, or paused on
            // another playlist; && binds tighter than ||, so a stopped player always qualifies.
            // The flag is cleared either way once the service exists.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playerReset = audioService.isStopped();
                if (playerReset || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the mode stored in the shared "AudioActivity" preferences, defaulting to OFF. valueOf
     * either returns a constant or throws IllegalArgumentException, so the playlist and service
     * fallbacks are reached only when no preferences object is returned. getPlaylistMode below
     * does the same with SEQUENTIAL as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref =
                getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref =
                getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0. The playback state name and current index are saved too, but
            // only with a playlist; commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and persists it.
     * Menu callers pass a null message, so only the button path shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences pref = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders the local playlist; the service's playlist is shuffled only when there is
     * no local one or its order differs from the local one. Switching back to SEQUENTIAL only sets
     * the mode and reorders nothing here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences pref = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it. Null or empty messages are ignored.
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
     * The central guard: true only when the service exists, a playlist is loaded, and the service
     * holds the same playlist. Service broadcasts and seek bar control depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Without a stored refresh MenuItem the spinner request is remembered in
     * startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Storing the text in statusText lets it survive recreation via the saved state and lets the
     * Stopped handling compare against the no-track placeholder.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * The playlist passes to the manager through its static current-playlist holder before the
     * SAVE intent starts; the PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.action.SAVE",
                null, this, Audio188970_PlaylistManager.class);

        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", "Audio188970_playlist.json");
        Audio188970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call and enabled only while the service plays this
        // playlist. With a prepared track the maximum becomes the duration, and a reported -1 for
        // position or duration shows 0 and "0:00".
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The one-second progress loop starts only while playing; progressUpdater then
                    // keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Dragging seeks only while this playlist
                // is still playing, but the time text follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes position and time every 1000 ms while the service is playing, reposting itself.
     * The loop ends when playback stops, the service reference is gone, or onStop clears seekBar.
     * A position of -1 is passed to setProgress, which clamps it to the bar's minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * All service broadcasts are ignored unless the service is playing this playlist, so another
     * screen's playback never changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.STATE");
                    intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        // Stopped resets progress and time, stops the blink and blanks the title,
                        // unless the title already shows the no-track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar =
                                        findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Playing reloads duration and progress through updateSeekBar, which also
                        // restarts the one-second progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                    }

                    // After any state change the rows are redrawn so the current-track state shown
                    // in the list matches the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED".equals(action)) {
                    // track changes need no handling here
                } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track placeholder. A non-empty text arriving
                    // while the service is stopped blanks the title instead, unless the title
                    // already shows the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Any broadcast delivered to it is ignored; it is not registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; both are accepted
     * and lead to no visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no feedback when the ringtone was set
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the UI thread and reports
     * whether anything changed. The activity field must be assigned before execute, since
     * doInBackground reads it without a check.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio188970 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedState = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean resumeCaching = CacheSettings.isQueueEnabled();
                boolean playingThisPlaylist = false;
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem =
                            playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // With a service connected, each playlist item is checked in turn, stopping
                    // early on cancellation. An entry marked cached is set uncached when its file
                    // is missing, and also whenever caching is disabled, because fileExists then
                    // stays false.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cachedItem =
                                        activity.audioCacheService.getItem(filename);
                                if (cachedItem.cached) {
                                    boolean fileExists = false;
                                    if (keepFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (filename != null && filename.length() > 0) {
                                                String path = activity.audioCacheService.getFilePath(filename);
                                                File file = new File(path);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(filename, false);
                                        changedState = true;
                                    }
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // With the queue setting on, QUEUED entries are downloaded again
                                // without autoplay. With it on or off, a PLAYING or STREAMING
                                // record for anything other than the track now playing from this
                                // playlist becomes STOPPED.
                                if (resumeCaching) {
                                    if (state == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.trackType.isLive()) {
                                            activity.audioCacheService.downloadFile(item.uri,
                                                    false,
                                                    false);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!playingThisPlaylist || !isCurrentTrack) {
                                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                            changedState = true;
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changedState = true;
                                    }
                                }
                            }

                            // The track now playing from this playlist is marked STREAMING or
                            // PLAYING by how the service plays it, or PAUSED; this runs whether or
                            // not the cache holds an entry for it.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                        changedState = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                        changedState = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    changedState = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the missing-file check is made.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cachedItem =
                                        activity.audioCacheService.getItem(filename);
                                if (cachedItem.cached) {
                                    boolean fileExists = false;
                                    if (keepFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (filename != null && filename.length() > 0) {
                                                String path = activity.audioCacheService.getFilePath(filename);
                                                File file = new File(path);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(filename, false);
                                        changedState = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return new Boolean(changedState);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedState = (Boolean) result;
            if (!isCancelled() && changedState) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import java.io.IOException;

/**
 * Plays the current playlist with one MediaPlayer. Started by the screens' command intents and bound
 * by each screen while it is shown; playback goes on after the screens unbind. Every change is
 * broadcast to the screens.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String P = "com.gartalio.lengkap.lagu.duet.roma.irama.";
    /** The screens' bind intent; binding does nothing else. */
    public static final String ACTION_START = P + "audio.action.START";
    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = P + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    /** PLAY's last fallback, after the TRACK_INDEX extra and the playlist's current index. */
    public int startIndex;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    private volatile boolean streaming;
    /** Folder of the list the current item came from: with the item it tells the loaded track. */
    private String currentFolder;
    private boolean autoPlay;
    /** A PAUSE that came while preparing: the track enters Paused instead of starting. */
    private boolean pauseWhenPrepared;
    private MediaPlayer player;
    private WifiManager.WifiLock wifiLock;
    private final PlayerListener playerListener = new PlayerListener();

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Adopts the list by reference without touching the loaded track; the list gets the current
     * state unless the service is stopped.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist == null) {
            return;
        }
        if (playbackState != PlaybackState.Stopped) {
            playlist.playbackState = playbackState;
        }
        else if (autoPlay && playlist.size() > 0) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.setCurrentIndex(0);
            }
            startTrack();
        }
    }

    /** While set, handing over a list in the Stopped state starts its current (else first) track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True once the track is prepared: position, duration and seeking mean something. */
    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** True while the player's source is a network URL. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The current item's title, else its uri; R.string.no_track when no item was loaded. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        return displayName(item);
    }

    /** Position in ms, -1 unless prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 unless prepared and known. */
    public int getDuration() {
        if (!isPrepared()) {
            return -1;
        }
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    /** Seeks a prepared track; live streams ignore it. POSITION_CHANGED follows when done. */
    public void seekTo(int positionMs) {
        AudioItem item = currentItem;
        if (isPrepared() && item != null && !item.trackType.isLive()) {
            player.seekTo(positionMs);
        }
    }

    /** The playlist's repeat mode, OFF without a playlist. */
    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Written into the playlist, which decides what follows a track. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    /** The playlist's shuffle mode, SEQUENTIAL without a playlist. */
    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Hands the client this service; the intent's action (ACTION_START) is not acted on. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            releasePlayer();
            enterStopped();
        }
        else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            if (list != null && list.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            if (list != null && list.previous()) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the track at index, else the list's current track, else startIndex. The loaded track
     * resumes when paused and goes on when playing or preparing (dropping a pause asked for while
     * preparing).
     */
    private void play(int index) {
        Playlist list = playlist;
        int i = -1;
        if (list != null) {
            if (list.isValidIndex(index)) {
                i = index;
            }
            else if (list.isValidIndex(list.getCurrentIndex())) {
                i = list.getCurrentIndex();
            }
            else if (list.isValidIndex(startIndex)) {
                i = startIndex;
            }
        }
        if (i == -1) {
            // Nothing to play: the state is sent again so the screen resets its buttons.
            broadcastState();
            return;
        }
        if (playbackState != PlaybackState.Stopped && list.isCurrentIndex(i)
                && AudioItem.areSame(currentItem, list.getItem(i)) && TextUtils.equals(currentFolder, list.folder)) {
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            else {
                pauseWhenPrepared = false;
            }
            return;
        }
        list.setCurrentIndex(i);
        startTrack();
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (playbackState == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    /** Loads the playlist's current item into a new player and prepares it; it starts when prepared. */
    private void startTrack() {
        Playlist list = playlist;
        AudioItem item = list.getCurrentItem();
        releasePlayer();
        currentItem = item;
        currentFolder = list.folder;
        pauseWhenPrepared = false;
        playbackState = PlaybackState.Preparing;
        list.playbackState = PlaybackState.Preparing;

        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, list.getCurrentIndex());
        send(trackChanged);
        broadcastNowPlayingText(displayName(item));
        broadcastState();

        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        player.setOnSeekCompleteListener(playerListener);
        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(list.folder) ? item.uri : list.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else if (item.trackType == AudioItem.TrackType.FILE) {
                player.setDataSource(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
            }
            else {
                player.setDataSource(item.uri);
                streaming = true;
                acquireWifiLock();
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** Keeps Wi-Fi up while streaming (the player's wake lock keeps only the CPU awake). */
    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AudioService");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /** Stopped with no track: the screens blank the title; the started service ends (bound clients keep it). */
    private void enterStopped() {
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText("");
        stopSelf();
    }

    /** Open, prepare or playback failed: Stopped first, then the error, which the screens show as title. */
    private void fail() {
        AudioItem item = currentItem;
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, displayName(item)));
        send(error);
        stopSelf();
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = state;
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, playbackState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        send(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private static String displayName(AudioItem item) {
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    /** The current player's callbacks (a released player sends none). */
    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (pauseWhenPrepared) {
                setState(PlaybackState.Paused);
            }
            else {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }

        /** Next in play order (the same track with repeat one); at the end with repeat off, Stopped. */
        @Override
        public void onCompletion(MediaPlayer mp) {
            Playlist list = playlist;
            if (list != null && list.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
                startTrack();
            }
            else {
                releasePlayer();
                enterStopped();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
            send(intent);
        }
    }
}

/*
 * Tests AudioService by playing the screen's tone assets through Robolectric's ShadowMediaPlayer,
 * whose playback advances with the main looper clock. setUp reads each asset's WAV header and
 * registers its duration under a key built from the asset's package offset, so the service's
 * player finds it. Tests start commands through onStartCommand, advance the clock with play, and
 * compare the broadcasts sent since the last check, as read by broadcasts(). The last two tests
 * cover TimeFormatter and BlinkTimer.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The asset folder that holds the tones named in R.array.Audio188659_track_files.
     */
    private static final String FOLDER = "Audio188659/playlist_663724_341420_188659";

    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // An asset is opened as a file descriptor at an offset in the package: key it by that offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // The length is left out of the key, so assets at different offsets in the package
                // get different keys.
                return "package@" + offset;
            }
        });
        // What the device reports for each tone: the WAV's own duration (data bytes / byte rate).
        for (String name : app.getResources().getStringArray(R.array.Audio188659_track_files)) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            byte[] header = new byte[44];
            InputStream in = afd.createInputStream();
            // The first 44 bytes hold the header fields read below.
            assertEquals(44, in.read(header));
            in.close();
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // Computed in long to avoid overflow: for example 88200 data bytes at 44100 bytes per
            // second give 88200000 / 44100 = 2000 ms.
            int duration = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
            // The zero preparation delay lets a prepare finish at play(0), with no clock advance
            // needed.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new MediaInfo(duration, 0));
            afd.close();
        }
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Playlist screenPlaylist() {
        // Builds the same playlist the screen builds from its resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = FOLDER;
        return expander.addTracks(app, R.array.Audio188659_track_files, R.array.Audio188659_track_titles,
                R.array.Audio188659_track_descriptions, R.array.Audio188659_track_types).build();
    }

    /**
     * Every command uses start id 1; the tests never check the start id.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        service.onStartCommand(intent, 0, 1);
    }

    private static void play(long millis) {
        // Advancing the looper clock runs posted work and moves the shadow player's position
        // toward completion; 0 only runs what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The service's broadcasts since the last call, as "NAME value". */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Each broadcast must be limited to the app's package and carry CATEGORY_DEFAULT.
            assertEquals(app.getPackageName(), intent.getPackage());
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            // Strips the action prefix to leave the short name, such as STATE_CHANGED.
            String name = intent.getAction().substring(AudioService.P.length() + "broadcast.".length());
            String value;
            if (name.equals("STATE_CHANGED")) {
                AudioItem item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
                assertEquals(0, intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, -1));
                // A state with no current item is recorded without a title.
                value = intent.getStringExtra(AudioService.EXTRA_STATE) + (item != null ? " " + item.title : "");
            }
            else if (name.equals("TRACK_CHANGED")) {
                value = String.valueOf(intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
            }
            else if (name.equals("POSITION_CHANGED")) {
                value = String.valueOf(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
            }
            else if (name.equals("ERROR")) {
                value = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            }
            else {
                // The remaining case is NOW_PLAYING_TEXT_CHANGED; an empty text gives a trailing
                // space.
                value = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            }
            sent.add(name + " " + value);
        }
        // Clearing here makes each call return only what was sent since the one before.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void playsTheScreensTwoTonesInOrderAndStopsAtTheEnd() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        service.setAutoPlay(false);
        assertTrue(service.isStopped());
        assertEquals("No track", service.getNowPlayingText());

        playlist.setCurrentIndex(0);
        command(service.getPlayAction(), 0);
        play(0);
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED Tone 1", "STATE_CHANGED Preparing Tone 1",
                "STATE_CHANGED Playing Tone 1"), broadcasts());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertSame(playlist, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Tone 1", service.getNowPlayingText());
        // The duration registered in setUp from the first tone's WAV header.
        assertEquals(2000, service.getDuration());
        assertFalse(service.isStreaming());

        play(1000);
        assertEquals(1000, service.getPosition());
        // At 2000 ms the first tone completes and the service moves on to the second by itself.
        play(1000);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Tone 2", "STATE_CHANGED Preparing Tone 2",
                "STATE_CHANGED Playing Tone 2"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());

        // The second tone ends with repeat off, so playback stops and the text is cleared.
        play(2000);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped Tone 2", "NOW_PLAYING_TEXT_CHANGED "), broadcasts());
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // When stopped, position and duration are reported as -1, and the service has stopped
        // itself.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void movesPausesSeeksAndWrapsWithRepeatAll() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        // The play button with no current row: the service falls back to startIndex.
        command(service.getPlayAction(), -1);
        play(0);
        broadcasts();
        assertEquals("Tone 1", service.getCurrentItem().title);

        command(service.getNextAction(), -1);
        play(0);
        assertEquals("Tone 2", service.getNowPlayingText());
        command(service.getPreviousAction(), -1);
        play(0);
        assertEquals("Tone 1", service.getNowPlayingText());
        broadcasts();
        command(service.getPreviousAction(), -1);
        play(0);
        assertEquals("repeat off: no track before the first", Arrays.asList(), broadcasts());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // With ALL_TRACKS, previous from the first track wraps to the last.
        command(service.getPreviousAction(), -1);
        play(0);
        assertEquals("Tone 2", service.getNowPlayingText());
        broadcasts();
        // Tone 2 runs out after 2000 ms and playback wraps to Tone 1.
        play(2000);
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED Tone 1", "STATE_CHANGED Preparing Tone 1",
                "STATE_CHANGED Playing Tone 1"), broadcasts());

        play(500);
        // The interstitial helpers' receiver takes the paused item from the broadcast.
        InterstitialHelperBase.registerReceiver(app);
        // Set so the receiver stores the item from the next state broadcast.
        InterstitialHelperBase.awaitingItem = true;
        command(service.getPauseAction(), -1);
        // The clock moves 1000 ms while paused, yet the position stays at 500.
        play(1000);
        InterstitialHelperBase.unregisterReceiver(app);
        assertEquals("Tone 1", InterstitialHelperBase.currentItem.title);
        assertEquals(Arrays.asList("STATE_CHANGED Paused Tone 1"), broadcasts());
        assertEquals(500, service.getPosition());
        // A seek while paused is reported at once as a position change.
        service.seekTo(1500);
        play(0);
        assertEquals(Arrays.asList("POSITION_CHANGED 1500"), broadcasts());
        // Play on the track that is paused resumes it from 1500 instead of preparing it again.
        command(service.getPlayAction(), 0);
        play(0);
        assertEquals("resumed, not restarted", Arrays.asList("STATE_CHANGED Playing Tone 1"), broadcasts());
        assertEquals(1500, service.getPosition());

        // A pause while the next track prepares leaves it paused once prepared.
        command(service.getPlayAction(), 1);
        // The pause is sent before play(0), so it reaches the service while Tone 2 is still
        // preparing.
        command(service.getPauseAction(), -1);
        play(0);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Tone 2", "STATE_CHANGED Preparing Tone 2",
                "STATE_CHANGED Paused Tone 2"), broadcasts());
        assertEquals(0, service.getPosition());

        // Stop broadcasts without any looper idle.
        command(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped Tone 2", "NOW_PLAYING_TEXT_CHANGED "), broadcasts());
        // Play with no index after a stop starts the track that was current, Tone 2.
        command(service.getPlayAction(), -1);
        play(0);
        assertEquals("Tone 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableTrackEndsInTheErrorBroadcast() {
        MediaInfo broken = new MediaInfo(3000, 0);
        // The error fires 200 ms into a 3000 ms track.
        broken.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/broken.mp3"), broken);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = FOLDER;
        // No playable source exists for "missing.wav", so that track fails while preparing.
        Playlist playlist = expander.expand(new String[] { "missing.wav", "/sdcard/Music/broken.mp3" },
                new String[] { "Missing", "Broken" }, null, null).build();
        service.setPlaylist(playlist);

        command(service.getPlayAction(), 0);
        play(0);
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED Missing", "STATE_CHANGED Preparing Missing",
                "STATE_CHANGED Stopped Missing", "ERROR Cannot play Missing"), broadcasts());
        assertTrue(service.isStopped());

        command(service.getPlayAction(), 1);
        // Advancing 1000 ms passes the 200 ms error point.
        play(1000);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Broken", "STATE_CHANGED Preparing Broken",
                "STATE_CHANGED Playing Broken", "STATE_CHANGED Stopped Broken", "ERROR Cannot play Broken"), broadcasts());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void streamsAUrlUnderAWifiLockAndDoesNotSeekALiveStream() {
        String url = "http://127.0.0.1:8000/live";
        // A live stream plays on (here for an hour) and reports no duration.
        MediaInfo live = new MediaInfo(3600000, 0);
        // Set after construction so the player reports no duration.
        live.duration = -1;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), live);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = FOLDER;
        // The "live" type marks the track as a stream; with no title, the URL is the now-playing
        // text.
        Playlist playlist = expander.expand(new String[] { url }, null, null, new String[] { "live" }).build();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        service.setPlaylist(playlist);

        command(service.getPlayAction(), 0);
        play(1000);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(url, service.getNowPlayingText());
        // A single wifi lock is held while the stream plays and is released by stop.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertEquals(-1, service.getDuration());
        broadcasts();
        // A seek on a live stream is ignored, so no position broadcast follows.
        service.seekTo(0);
        play(0);
        assertEquals(Arrays.asList(), broadcasts());

        command(service.getStopAction(), -1);
        assertFalse(service.isStreaming());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void timeFormatterWritesMinutesThenHours() {
        // Negative input prints as 0:00, like zero.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(0));
        // 65000 ms is 1 minute 5 seconds; 3599999 ms still shows 59:59, so partial seconds are
        // dropped; 3725000 ms is 1 h 2 min 5 s.
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void blinkTimerTicksEveryHalfSecondOnceStartedUntilStopped() {
        final int[] ticks = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        // A stop before any start does nothing, and a second start does not add a second tick
        // stream: 1000 ms gives ticks at 500 and 1000.
        timer.stop();
        timer.start();
        timer.start();
        play(1000);
        assertEquals(2, ticks[0]);
        timer.stop();
        // After stop, advancing the clock adds no ticks.
        play(1000);
        assertEquals(2, ticks[0]);
    }
}

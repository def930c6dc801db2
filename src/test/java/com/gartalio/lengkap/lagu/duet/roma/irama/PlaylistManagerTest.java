/*
 * Tests the six AudioNNNNNN_PlaylistManager intent services through the same intents and
 * broadcasts their screens use. Before each test one receiver listens for every broadcast of all
 * six managers and records the last action segment plus any STATUS extra. Each check builds a
 * service, runs one intent on the test thread, idles the main looper to deliver the broadcasts and
 * compares the recorded list. Reflection reaches each manager's static current playlist, and the
 * stored STATUS is read from the manager's shared preferences.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The six AudioNNNNNN_PlaylistManager services, driven by the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.gartalio.lengkap.lagu.duet.roma.irama";
    /**
     * Extra keys share one prefix for all managers, while actions and broadcasts carry the screen
     * number.
     */
    private static final String X = PACKAGE + ".PlaylistManager.extra.";
    /**
     * Each number names a manager class, its action and broadcast prefix, its preferences file,
     * its playlist file and its track arrays.
     */
    private static final String[] SCREENS = {"188659", "188967", "188969", "188970", "188971", "190199"};

    /**
     * Filled by the receiver and cleared at the start of each run, so a result holds only that
     * run's broadcasts.
     */
    private final List<String> received = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String n : SCREENS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PACKAGE + ".Audio" + n + ".PlaylistManager.broadcast." + b);
            }
        }
        // Every category an intent carries must be in the filter, so this lets broadcasts with the
        // default category match as well as those without.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                String action = intent.getAction();
                // Keeps the text after the last dot, with the status appended when present, for
                // example "PLAYLIST_NOT_LOADED STALE".
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(String n) throws Exception {
        // Loaded by name so one loop covers all six classes, which share no type here beyond
        // IntentService.
        return (Class<? extends IntentService>) Class.forName(PACKAGE + ".Audio" + n + "_PlaylistManager");
    }

    private static Method method(String n, String name, Class<?>... types) throws Exception {
        return manager(n).getDeclaredMethod(name, types);
    }

    private Intent intent(String n, String action) throws Exception {
        // The explicit class routes the intent to that manager; every intent names the screen's
        // own JSON file, which a test can override.
        return new Intent(PACKAGE + ".Audio" + n + ".PlaylistManager.action." + action, null, app, manager(n))
                .putExtra(X + "FILENAME", "Audio" + n + "_playlist.json");
    }

    private int array(String n, String kind) {
        // Looked up by name because the arrays differ per screen; a missing array gives 0.
        return app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", PACKAGE);
    }

    private Intent expandIntent(String n) throws Exception {
        // SAVE_AFTER_EXPANDING is why a successful EXPAND reports both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED.
        return intent(n, "EXPAND").putExtra(X + "FILES_RES_ID", array(n, "files"))
                .putExtra(X + "TITLES_RES_ID", array(n, "titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array(n, "descriptions"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array(n, "types"))
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one intent on a new manager, delivers its broadcasts and returns them. */
    private List<String> run(String n, Intent intent) throws Exception {
        received.clear();
        // handleIntent runs onHandleIntent on the test thread; the broadcasts it sends wait on the
        // main looper until the idle below delivers them.
        Robolectric.buildIntentService(manager(n), intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Copied so the next run's clear leaves the returned list intact.
        return new ArrayList<>(received);
    }

    private String storedStatus(String n) {
        // Mode 0 is private mode; null means the manager has not stored a status yet.
        return app.getSharedPreferences(PACKAGE + ".Audio" + n + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private static void setCurrent(String n, Playlist playlist) throws Exception {
        // The method is static, so the receiver passed to invoke is null.
        method(n, "setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private static Playlist current(String n) throws Exception {
        return (Playlist) method(n, "getCurrentPlaylist").invoke(null);
    }

    /** The template a screen hands over before EXPAND. */
    private static Playlist template(String n) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.folder = "Audio" + n + "/playlist_663724_341420_" + n;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = PACKAGE + ".Audio" + n;
        return expander.build();
    }

    @Test
    public void eachManagerExpandsTheScreensArraysSavesAndLoadsThemBack() throws Exception {
        for (String n : SCREENS) {
            // EXPAND works on the current playlist, so the template is set first; with none set it
            // fails, as the end of the loop shows.
            setCurrent(n, template(n));
            assertEquals(n, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(n, expandIntent(n)));
            assertEquals("SAVED", storedStatus(n));
            Playlist expanded = current(n);
            assertEquals("Audio" + n + "/playlist_663724_341420_" + n, expanded.folder);
            // The expanded playlist takes its folder as its id.
            assertEquals(expanded.folder, expanded.id);
            assertEquals(PACKAGE + ".Audio" + n, expanded.ownerClassName);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            // The test resources give every screen two tracks, and the second becomes an asset
            // track built from the arrays.
            assertEquals(2, expanded.size());
            AudioItem second = expanded.getItem(1);
            assertEquals(Arrays.asList("track_2.wav", "Tone 2", "Placeholder tone, 2 s", AudioItem.TrackType.ASSET),
                    Arrays.asList(second.uri, second.title, second.description, second.trackType));
            assertTrue(app.getFileStreamPath("Audio" + n + "_playlist.json").isFile());

            // Index and playback state change before SAVE so the LOAD below can show they were
            // written to the file.
            expanded.setCurrentIndex(1);
            expanded.playbackState = AudioService.PlaybackState.Paused;
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(n, intent(n, "SAVE")));
            // Clearing the current playlist forces LOAD to rebuild it from the file, giving an
            // equal playlist in a new object.
            setCurrent(n, null);
            assertEquals(n, Arrays.asList("PLAYLIST_LOADED"), run(n, intent(n, "LOAD")));
            assertEquals("FRESH", storedStatus(n));
            Playlist loaded = current(n);
            assertTrue(loaded.isSamePlaylist(expanded) && loaded != expanded);
            assertEquals(Arrays.asList(2, 1, "Tone 1", Playlist.ShuffleMode.SHUFFLE, AudioService.PlaybackState.Paused,
                    PACKAGE + ".Audio" + n), Arrays.asList(loaded.size(), loaded.getCurrentIndex(),
                    loaded.getItem(0).title, loaded.shuffleMode, loaded.playbackState, loaded.ownerClassName));

            // With no current playlist, SAVE and EXPAND each send just one ERROR broadcast with
            // their own status.
            setCurrent(n, null);
            assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(n, intent(n, "SAVE")));
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(n, expandIntent(n)));
        }
    }

    @Test
    public void staleMissingBrokenAndUnnamedFilesTakeTheirStatuses() throws Exception {
        // Two days is 2 × 86,400,000 = 172,800,000 ms back, and a file saved then is reported
        // stale under the default maximum age.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        for (String n : SCREENS) {
            String file = "Audio" + n + "_playlist.json";
            write(file, template(n).toJson(twoDaysAgo).toString());
            assertEquals(n, Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(n, intent(n, "LOAD")));
            assertEquals("STALE", storedStatus(n));
            // A maximum age of 0 turns the age check off (the screens send it while track info is open).
            assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                    run(n, intent(n, "LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L)));

            // A cut-off JSON array cannot be parsed, giving ERROR_LOADING rather than STALE or
            // NOT_FOUND.
            write(file, "{\"items\": [");
            assertEquals(n, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(n, intent(n, "LOAD")));
            assertEquals("ERROR_LOADING", storedStatus(n));
            // deleteFile returning true confirms the file existed, so the next NOT_FOUND comes
            // from its absence.
            assertTrue(app.deleteFile(file));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(n, intent(n, "LOAD")));
            // An empty file name is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
            assertEquals(Arrays.asList("ERROR ERROR_LOADING"),
                    run(n, intent(n, "LOAD").putExtra(X + "FILENAME", "")));
        }
    }

    @Test
    public void cancelTurnsTheInstancesLoadsAndExpansionsIntoCancelled() throws Exception {
        for (String n : SCREENS) {
            setCurrent(n, template(n));
            // get() without handleIntent creates the service but leaves the EXPAND intent
            // unhandled.
            IntentService service = Robolectric.buildIntentService(manager(n), expandIntent(n)).create().get();
            // CANCEL arrives through onStartCommand with start id 1, not through onHandleIntent;
            // the later direct calls on the same instance show that it marked that instance.
            service.onStartCommand(new Intent(intent(n, "CANCEL").getAction(), null, app, manager(n)), 0, 1);
            received.clear();
            // Invoked directly so it runs now, after the cancel, on the test thread.
            method(n, "onHandleIntent", Intent.class).invoke(service, expandIntent(n));
            assertEquals(n, "CANCELLED_EXPANDING", storedStatus(n));
            method(n, "onHandleIntent", Intent.class).invoke(service, intent(n, "LOAD"));
            shadowOf(Looper.getMainLooper()).idle();
            // An expansion cancelled before it started is reported once, as cancelled.
            assertEquals(n, Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), received);
            assertEquals("CANCELLED_LOADING", storedStatus(n));
        }
    }

    private void write(String file, String text) throws Exception {
        // Writes raw text as UTF-8 into the app's private files, where the managers read their
        // playlist file.
        FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}

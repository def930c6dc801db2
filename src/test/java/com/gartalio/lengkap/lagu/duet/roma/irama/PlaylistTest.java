/*
 * Tests Playlist, its expander, AudioItem and PlaylistAdapter under Robolectric. Helper playlists
 * are built from string arrays by Playlist.PlaylistExpander, and steps walks the current index
 * with advance or previous, failing if any step is refused. The tests cover movement under each
 * repeat mode, shuffled play order, track types and parcelling, expansion of remote m3u, pls and
 * rss playlists served by a local HTTP server, and the rows the adapter binds inside a
 * RecyclerView.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason COMPLETED = Playlist.AdvanceReason.TRACK_COMPLETED;

    /** Asset tracks t0.wav ... named by their display position. */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        // File names double as titles and descriptions, and the empty types array leaves each
        // track's type to the expander.
        return new Playlist.PlaylistExpander("id", "folder").expand(files, files, files, new String[0]).build();
    }

    private static List<Integer> steps(Playlist playlist, boolean forward, int count) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Every step must succeed, so count may not exceed the moves the repeat mode allows.
            assertTrue(forward ? playlist.advance(MANUAL) : playlist.previous());
            positions.add(playlist.getCurrentIndex());
        }
        return positions;
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        // A new playlist starts before its first track, so the first advance lands on 0.
        assertEquals(Arrays.asList(0, 1, 2), steps(playlist, true, 3));
        // In the default repeat mode the end stops both a manual advance and a completed track,
        // and the index stays on the last track.
        assertFalse(playlist.advance(MANUAL));
        assertFalse(playlist.advance(COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList(1, 0), steps(playlist, false, 2));
        assertFalse(playlist.previous());
        // Index -1 lies before the start, from which previous moves to 0.
        playlist.setCurrentIndex(-1);
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // ONE_TRACK replays the track when it completes, but manual steps still move and wrap:
        // forward from 2 gives 0, back from 0 gives 2.
        assertTrue(playlist.advance(COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList(0, 2), Arrays.asList(steps(playlist, true, 1).get(0), steps(playlist, false, 1).get(0)));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps on completion too, from 2 to 0, and back from 0 to 2.
        assertTrue(playlist.advance(COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList(2), steps(playlist, false, 1));
        assertFalse(tracks(0).advance(MANUAL) || tracks(0).previous());
        // An index past the end is clamped to the last track, so 7 with three tracks becomes 2.
        playlist.setCurrentIndex(7);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleChangesOnlyThePlayOrderStartingFromTheCurrentTrack() {
        Playlist playlist = tracks(12);
        Playlist sequential = tracks(12);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps track 5 current; only the play order changes.
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(sequential));

        // The play order begins at the current track, 5, and the next 11 advances reach every
        // other track once, giving 12 distinct indexes before the end stops the walk.
        List<Integer> order = new ArrayList<>(Arrays.asList(5));
        order.addAll(steps(playlist, true, 11));
        assertEquals(12, new HashSet<>(order).size());
        assertFalse(playlist.advance(MANUAL));
        for (int i = 0; i < 12; i++) {
            // Display positions keep their tracks after the shuffle.
            assertEquals("t" + i + ".wav", playlist.getUri(i));
        }
        List<Integer> back = steps(playlist, false, 11);
        // Going back 11 steps from the last played track visits the order in reverse, so reversing
        // those steps gives its first 11 entries and leaves the index on 5.
        assertEquals(order.subList(0, 11), reversed(back));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from the first played track wraps to the last one in the
        // order, and advance wraps back to 5.
        assertTrue(playlist.previous());
        assertEquals(order.get(11), Integer.valueOf(playlist.getCurrentIndex()));
        assertTrue(playlist.advance(MANUAL));
        assertEquals(5, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Turning shuffle off restores the display order, so advancing from 5 gives 6.
        assertTrue(playlist.hasSameOrder(sequential));
        assertTrue(playlist.advance(MANUAL));
        assertEquals(6, playlist.getCurrentIndex());
        // SHUFFLE set without shuffle() (a loaded list): the first step makes a play order.
        Playlist loaded = tracks(12);
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(12, new HashSet<>(steps(loaded, true, 12)).size());
        assertFalse(loaded.advance(MANUAL));
    }

    private static List<Integer> reversed(List<Integer> list) {
        List<Integer> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    @Test
    public void itemsMatchByUriAndTypeAndTravelInAParcel() {
        // Four files with one title, no descriptions and types "", "", "bogus" and "LIVE": the
        // first three get ASSET, URL and FILE to suit their names, while LIVE is kept as given.
        Playlist playlist = new Playlist.PlaylistExpander("id", "folder").expand(
                new String[] {"a.wav", "http://127.0.0.1/s", "/sdcard/x.mp3", "http://127.0.0.1/live"},
                new String[] {"A"}, new String[0], new String[] {"", "", "bogus", "LIVE"}).build();
        List<AudioItem.TrackType> types = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            types.add(playlist.getItem(i).trackType);
        }
        assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, AudioItem.TrackType.URL, AudioItem.TrackType.FILE,
                AudioItem.TrackType.LIVE), types);
        AudioItem live = playlist.getItem(3);
        // The live stream has a display URL and is not cacheable, while the plain URL track is
        // cacheable.
        assertTrue(live.hasDisplayUrl() && !live.isCacheable() && playlist.getItem(1).isCacheable());

        live.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(live, 0);
        parcel.setDataPosition(0);
        // After a round trip through a parcel the copy keeps uri, artist and type, and its title
        // stays null because the single title covered only the first file.
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(Arrays.asList("http://127.0.0.1/live", null, "Artist", AudioItem.TrackType.LIVE),
                Arrays.asList(copy.uri, copy.title, copy.artist, copy.trackType));
        assertTrue(AudioItem.areSame(copy, live));
        // indexOf matches on uri and type together, so the same uri retyped as URL below is no
        // longer found.
        assertEquals(3, playlist.indexOf(copy));
        assertEquals(2, playlist.indexOfUri("/sdcard/x.mp3"));
        copy.trackType = AudioItem.TrackType.URL;
        assertEquals(-1, playlist.indexOf(copy));
        // areSame is false against the empty item and against null.
        assertFalse(AudioItem.areSame(playlist.getItem(0), AudioItem.empty()) || AudioItem.areSame(null, live));
    }

    /**
     * Each context answers 200 with the given body; onRequest runs before the response, so a test
     * can act while the expander waits on the fetch.
     */
    private static void serve(HttpServer server, String path, final String body, final Runnable onRequest) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (onRequest != null) {
                    onRequest.run();
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
    }

    @Test
    public void expanderFetchesRemotePlaylistsAndKeepsUnreachableOnes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "folder");
        serve(server, "/a.m3u", "#EXTM3U\n#EXTINF:120,First\n" + base + "/one.mp3\n\nsub/two.mp3\n", null);
        serve(server, "/b.pls", "[playlist]\nFile2=" + base + "/p2.mp3\nTitle1=Pls one\nFile1=" + base
                + "/p1.mp3\nNumberOfEntries=2\n", null);
        serve(server, "/c.rss", "<?xml version=\"1.0\"?><rss><channel><title>Feed</title><item><title>Episode"
                + "</title><enclosure url=\"" + base + "/e.mp3\" type=\"audio/mpeg\"/></item></channel></rss>", null);
        serve(server, "/d.m3u", base + "/d.mp3\n", new Runnable() {
            @Override
            public void run() {
                cancelled.cancel();
            }
        });
        server.start();
        // Binding and then closing a socket on a free port gives an address where connections are
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.m3u";
        closed.close();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
            assertTrue(expander.isPending());
            // Entries typed as playlists, in either case, are fetched and replaced by their
            // tracks; the descriptions array covers only the first entry.
            Playlist playlist = expander.expand(
                    new String[] {base + "/a.m3u", "tone.wav", base + "/b.pls", base + "/c.rss", unreachable,
                        base + "/missing.m3u"},
                    new String[] {"M3u", "Tone", "Pls", "Rss", "Gone", "Missing"},
                    new String[] {"From m3u"},
                    new String[] {"playlist", "asset", "playlist", "PLAYLIST", "playlist", "playlist"}).build();
            assertFalse(expander.isRunning() || expander.isCancelled());
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                rows.add(item.uri.replace(base, "") + " " + item.title + " " + item.trackType);
            }
            // The m3u gives a titled track from its EXTINF line, skips the blank line and resolves
            // sub/two.mp3 against its own URL; the pls entries follow their File numbers rather
            // than text order; the rss enclosure takes its item's title; the refused and 404
            // playlists stay as single URL tracks under their own titles.
            assertEquals(Arrays.asList("/one.mp3 First URL", "/sub/two.mp3 null URL", "tone.wav Tone ASSET",
                    "/p1.mp3 Pls one URL", "/p2.mp3 null URL", "/e.mp3 Episode URL",
                    unreachable + " Gone URL", "/missing.m3u Missing URL"), rows);
            // The m3u's description is checked on its second track, /sub/two.mp3, at index 1.
            assertEquals("From m3u", playlist.getItem(1).description);

            // A cancel that arrives during a fetch stops the expansion before the next entry.
            Playlist partial = cancelled.expand(new String[] {base + "/d.m3u", base + "/a.m3u"}, new String[0],
                    new String[0], new String[] {"playlist", "playlist"}).build();
            assertTrue(cancelled.isCancelled());
            // One track remains: d.mp3 from d.m3u is kept, and a.m3u is never expanded.
            assertEquals(1, partial.size());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void adapterShowsTheRowsMarksTheCurrentOneAndReportsTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built from the Audio188659 resource arrays, the same two tones the manager tests expand.
        Playlist playlist = new Playlist.PlaylistExpander(activity).addTracks(activity,
                R.array.Audio188659_track_files, R.array.Audio188659_track_titles,
                R.array.Audio188659_track_descriptions, R.array.Audio188659_track_types).build();
        Playlist untitled = new Playlist.PlaylistExpander("id", "folder").expand(new String[] {"x.wav"},
                new String[0], new String[] {""}, new String[0]).build();
        // Track 1 is current and paused, so its row should be activated and show the pause marker.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        final List<String> calls = new ArrayList<>();
        final PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.TrackClickListener() {
            @Override
            public void onTrackSelected(int position) {
                calls.add("tap " + position);
            }
        }, new PlaylistAdapter.TrackMenuListener() {
            @Override
            public void onCreateTrackMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio188659);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // RecyclerView layout waits on the main looper; idling runs it so the rows exist as
        // children.
        shadowOf(Looper.getMainLooper()).idle();

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("Tone 1", ((TextView) first.findViewById(R.id.playlist_item_title)).getText().toString());
        // Row 0 has a description, so the field is visible; it is not current, so it is not
        // activated and has no state marker.
        assertEquals(View.VISIBLE, first.findViewById(R.id.playlist_item_description).getVisibility());
        assertFalse(first.isActivated());
        assertEquals(View.GONE, first.findViewById(R.id.playlist_item_state).getVisibility());
        assertTrue(second.isActivated());
        assertEquals(R.drawable.ic_pause_black_24dp, marker(second));
        // Preparing shows the play marker; notifyItemChanged followed by idle rebinds only row 1.
        playlist.playbackState = AudioService.PlaybackState.Preparing;
        adapter.notifyItemChanged(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_play_arrow_black_24dp, marker(recycler.getChildAt(1)));

        // A tap reports its adapter position to the click listener and a long press to the menu
        // listener, recorded in that order.
        first.performClick();
        recycler.getChildAt(1).performLongClick();
        assertEquals(Arrays.asList("tap 0", "menu 1"), calls);
        assertEquals("Tone 2", adapter.getItem(1).title);

        // Swapping the playlist rebinds the list: the untitled row shows x.wav, its empty
        // description is hidden, and with no current track it is not activated.
        adapter.setPlaylist(untitled);
        shadowOf(Looper.getMainLooper()).idle();
        View only = recycler.getChildAt(0);
        assertEquals(1, recycler.getChildCount());
        assertEquals("x.wav", ((TextView) only.findViewById(R.id.playlist_item_title)).getText().toString());
        assertEquals(View.GONE, only.findViewById(R.id.playlist_item_description).getVisibility());
        assertFalse(only.isActivated());
        // A null playlist gives no rows, and getItem then returns null.
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));
    }

    private static int marker(View row) {
        ImageView state = row.findViewById(R.id.playlist_item_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        // The resource id the shown drawable was created from tells which marker is set, after
        // checking the row shows one.
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }
}

/*
 * Runs AssetTrackInfoTask, FileInfoTask and MetadataFetchTask through AsyncTask under Robolectric
 * and records every callback in answers, checking that each one arrives on the main thread. Tag
 * lookups go to the shadow MediaMetadataRetriever, seeded per data source with tags or an
 * exception. Stream lookups hit a loopback HttpServer whose status and page each test sets, and
 * whose handler logs each request's path and User-Agent. Each test starts a task, waits on it with
 * finish, then compares the recorded answers. Together the tests cover results, errors, empty
 * metadata and cancellation as each callback shape receives them.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks, run as the screens run them, with callbacks shaped as the screens write them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Filled from the main looper and from the server's handler thread, hence copy-on-write lists;
     * answers keeps callbacks in arrival order, holding nulls, strings, TrackInfo, TrackMetadata
     * or exceptions.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<Object>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    /**
     * Read on the server thread for each request, so they are volatile; status starts at 200, and
     * page must be set before any request arrives, since the handler calls getBytes on it.
     */
    private volatile int status = 200;
    private volatile String page;

    @After
    public void stopServer() {
        // Only tests that called serve have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Notes one callback; every callback must come on the main thread. */
    private void answer(Object what) {
        // Throws if a callback runs anywhere but on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
        answers.add(what);
    }

    /** Waits for the task's background part, then lets the main looper deliver its answer. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background part ends, for up to 15 seconds; the callback is only
        // posted to the main looper, so idling it is what delivers the answer.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As Audio190199 writes it: tags only. */
    private TrackInfoCallback tagsCallback() {
        return new TrackInfoCallback() {
            @Override
            public void onTrackInfo(final TrackInfo result) {
                // Missing tags print as empty rather than null, so the expected strings show which
                // fields the task filled.
                answer(result == null ? null : result.artist + "|" + result.album + "|" + result.year);
            }
        };
    }

    /** As Audio188971 writes it: cancel and error handled apart. */
    private TrackInfoCallback reportingCallback() {
        return new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo metadata) {
                answer(metadata);
            }

            @Override
            public void onCancelled() {
                answer("cancelled");
            }

            @Override
            public void onError(final Exception e) {
                answer(e);
            }
        };
    }

    /** As Audio188659 writes it: a result or a cancel. */
    private MetadataFetchTask.ResultCallback streamCallback() {
        return new MetadataFetchTask.ResultCallback() {
            public final void onCancelled() {
                answer("cancelled");
            }

            public final void onMetadata(TrackMetadata trackMetaData) {
                answer(trackMetaData);
            }
        };
    }

    private String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Logs the path and the User-Agent, so a test can check which page the task asked
                // for and how it identified itself.
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                requests.add(exchange.getRequestURI().getPath() + " " + agent);
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Returns the base URL with no trailing slash; tests append the stream path.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void assetTagsComeBackAsTrackInfoAndTheDescriptorIsClosed() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio190199/playlist_663724_341420_190199/track_1.wav");
        // The shadow retriever keys tags on this descriptor, offset and length, which must match
        // what the task passes to setDataSource for the tags to be found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUMARTIST, "Rhoma Irama");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Duet Lengkap");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1984");
        AssetTrackInfoTask task = new AssetTrackInfoTask(tagsCallback());
        task.execute(afd);
        finish(task);
        // Only the album artist was seeded, yet it comes back as the artist, so the task falls
        // back to it when no artist tag is set.
        assertEquals(Arrays.<Object>asList("Rhoma Irama|Duet Lengkap|1984"), answers);
        // The task closes the descriptor once it has read the tags.
        assertFalse(afd.getFileDescriptor().valid());

        // an asset the retriever cannot read is an error, which Audio188971 reports
        answers.clear();
        AssetFileDescriptor bad = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio190199/playlist_663724_341420_190199/track_2.wav");
        IllegalArgumentException unreadable = new IllegalArgumentException("setDataSource failed");
        // The seeded exception is expected back through onError as the very same object, not
        // wrapped.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(bad.getFileDescriptor(), bad.getStartOffset(), bad.getLength()), unreadable);
        task = new AssetTrackInfoTask(reportingCallback());
        task.execute(bad);
        finish(task);
        assertEquals(Arrays.<Object>asList(unreadable), answers);
    }

    @Test
    public void fileTagsByPathUriAndUrlAndTheErrorsOfMissingOrUnreadableFiles() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // Artist and album artist are both set; the answer keeps the artist tag, and because no
        // album is set the middle field stays empty.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ALBUMARTIST, "Various");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_YEAR, "1984");
        // Port 9 never has to answer: the shadow retriever returns tags for the URL string without
        // connecting, so only the album comes back.
        String url = "http://127.0.0.1:9/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Online");
        File gone = new File(file.getParentFile(), "gone.mp3");
        for (String uri : new String[] {file.getPath(), "file://" + file.getPath(), url, gone.getPath()}) {
            FileInfoTask task = new FileInfoTask(tagsCallback());
            task.execute(uri);
            finish(task);
        }
        assertEquals(Arrays.<Object>asList("Rhoma||1984", "Rhoma||1984", "|Online|", null), answers);

        answers.clear();
        File broken = File.createTempFile("broken", ".mp3");
        RuntimeException unreadable = new RuntimeException("setDataSource failed");
        // An existing file whose read fails, seeded against its path data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), unreadable);
        for (String uri : new String[] {gone.getPath(), broken.getPath()}) {
            FileInfoTask task = new FileInfoTask(reportingCallback());
            task.execute(uri);
            finish(task);
        }
        // A missing file reports a FileNotFoundException, and a failed read reports the exact
        // exception the retriever threw.
        assertEquals(2, answers.size());
        assertTrue(answers.get(0) instanceof FileNotFoundException);
        assertSame(unreadable, answers.get(1));
    }

    @Test
    public void statusPageServedOnLoopbackParsesIntoTrackMetadata() throws Exception {
        // Only the body text is parsed: six comma-separated counts, then the title, which keeps
        // its own commas and has its HTML entities decoded.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Rhoma &amp; Rika - Kata Pujangga, &lt;live&gt;</body></html>";
        MetadataFetchTask task = new MetadataFetchTask(streamCallback());
        task.execute(serve() + "/;stream.mp3");
        finish(task);
        // The stream path ;stream.mp3 is not fetched; the task asks the same host for /7.html with
        // a Mozilla/5.0 User-Agent.
        assertEquals(Arrays.asList("/7.html Mozilla/5.0"), requests);
        assertEquals(1, answers.size());
        TrackMetadata metadata = (TrackMetadata) answers.get(0);
        // The six leading numbers map in order to current, online, peak, max and unique listeners,
        // then bitrate.
        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 128), Arrays.asList(metadata.currentListeners, metadata.online,
                metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
        assertEquals("Rhoma & Rika - Kata Pujangga, <live>", metadata.getStreamTitle());
    }

    @Test
    public void pagesThatAreNotStatusRecordsGiveTheEmptyMetadata() throws Exception {
        String base = serve();
        // A page without commas, a page with enough fields but words instead of numbers, and a
        // well-formed record behind a 404 must all give the empty metadata.
        String[][] answersFor = {
                {"200", "<html><body><h1>It works</h1></body></html>"},
                {"200", "<html><body>SHOUTcast,server,is,down,for,now,sorry</body></html>"},
                {"404", "<html><body>12,1,40,500,9,128,Not here</body></html>"}};
        for (String[] answerFor : answersFor) {
            status = Integer.parseInt(answerFor[0]);
            page = answerFor[1];
            MetadataFetchTask task = new MetadataFetchTask(streamCallback());
            task.execute(base + "/stream");
            finish(task);
        }
        MetadataFetchTask task = new MetadataFetchTask(streamCallback());
        // An rtsp URL gets the empty metadata without any request, which is why only three
        // requests are logged.
        task.execute("rtsp://127.0.0.1/stream");
        finish(task);
        assertEquals(3, requests.size());
        // Compared with equals, so each answer only has to equal TrackMetadata.empty().
        assertEquals(Arrays.<Object>asList(TrackMetadata.empty(), TrackMetadata.empty(), TrackMetadata.empty(),
                TrackMetadata.empty()), answers);
    }

    @Test
    public void aServerThatDoesNotAnswerIsAnError() throws Exception {
        // Binding port 0 and then closing the socket leaves a loopback port that refuses
        // connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String stream = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        // as Audio188971 writes it: the error shows a dialog
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                answer(metadata);
            }

            @Override
            public void onError(Exception e) {
                answer(e);
            }
        });
        task.execute(stream);
        finish(task);
        // the screens that only take a result get null, the basic info
        task = new MetadataFetchTask(streamCallback());
        task.execute(stream);
        finish(task);
        assertEquals(2, answers.size());
        assertTrue(answers.get(0) instanceof IOException);
        assertNull(answers.get(1));
    }

    @Test
    public void aCancelledTaskAnswersOnlyWithOnCancelled() throws Exception {
        // With a paused executor no background work starts until runAll, so every cancel below
        // lands before its task has run.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio190199/playlist_663724_341420_190199/track_1.wav");
        AssetTrackInfoTask asset = new AssetTrackInfoTask(reportingCallback());
        asset.execute(afd);
        FileInfoTask file = new FileInfoTask(reportingCallback());
        file.execute("/missing.mp3");
        MetadataFetchTask stream = new MetadataFetchTask(streamCallback());
        stream.execute("http://127.0.0.1:9/stream");
        asset.cancel(true);
        file.cancel(true);
        stream.cancel(true);
        // Runs the queued work after the cancels; each task must then answer only through
        // onCancelled, with no result, error or null beside it.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.<Object>asList("cancelled", "cancelled", "cancelled"), answers);
    }
}

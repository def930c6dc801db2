/*
 * Tests AudioCacheService against a local HTTP server that serves a generated byte body,
 * redirects, an HTML page, a redirect loop and 404s. Broadcasts from the service are gathered into
 * received by a receiver registered in setUp. Intents the app starts are replayed by
 * runStartedServices into one live instance per service class, and cacheService reaches that same
 * instance through its binder. await alternates main-looper idling, service delivery and a scan of
 * received until a matching broadcast arrives or ten seconds pass. Requests to /slow/ stall on the
 * slowBody latch until a test or tearDown releases it.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheService.EXTRA_AUTOPLAY;
import static com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheService.EXTRA_FILE;
import static com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheService.EXTRA_FILENAME;
import static com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheService.EXTRA_FROM_URI;
import static com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheService.EXTRA_STATUS;
import static com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheService.EXTRA_TO_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import com.gartalio.lengkap.lagu.duet.roma.irama.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Filled again by each setUp with the same values; it is the body of every /music/ and /slow/
     * response and the expected content of each downloaded file.
     */
    private static final byte[] AUDIO = new byte[100000];
    private final Application app = RuntimeEnvironment.getApplication();
    /** The live service of each class, as Android keeps one per started service. */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every matching broadcast in arrival order, kept until a test clears it; await scans the
     * whole list, so an older intent with the same action and key value satisfies a later await.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Request count per decoded path, with the query dropped, so
     * "/music/Duet%20Song.mp3?session=1" counts under "/music/Duet Song.mp3". Server handler
     * threads write it and the test thread reads it.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * One-shot gate: a /slow/ response sends 20000 bytes and then waits here, so its download
     * stays in DOWNLOADING until the test counts this down.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    /**
     * Accept header of the latest request; volatile because a server thread writes it and the test
     * thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    /**
     * Increases for each delivered intent in every service, so no start id is ever reused within a
     * test.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            // A non-constant pattern, so a copy that is truncated, shifted or zero-filled fails
            // assertArrayEquals; for example i = 1 gives 31.
            AUDIO[i] = (byte) (i * 31 + i / 251);
        }
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool lets a /slow/ handler block on the latch while other requests are still served;
        // the server's default executor runs handlers one at a time on its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The lock makes the get-then-put increment atomic when handlers run at the same
                // time.
                synchronized (hits) {
                    Integer count = hits.get(path);
                    hits.put(path, count == null ? 1 : count + 1);
                }
                accept = exchange.getRequestHeaders().getFirst("Accept");
                if (path.startsWith("/music/") || path.startsWith("/slow/")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // The full length is declared up front even for /slow/, so the client expects
                    // 100000 bytes while the body is paused.
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    OutputStream body = exchange.getResponseBody();
                    if (path.startsWith("/slow/")) {
                        body.write(AUDIO, 0, 20000);
                        body.flush();
                        awaitQuietly(slowBody);
                        body.write(AUDIO, 20000, AUDIO.length - 20000);
                    } else {
                        body.write(AUDIO);
                    }
                } else if (path.equals("/page")) {
                    // A non-audio type, in mixed case and with a charset parameter; the redirect
                    // test expects this page to end in ERROR.
                    exchange.getResponseHeaders().set("Content-Type", "Text/HTML; charset=utf-8");
                    exchange.sendResponseHeaders(200, 4);
                    exchange.getResponseBody().write("<p/>".getBytes("UTF-8"));
                } else if (path.equals("/moved") || path.equals("/loop")) {
                    // /moved gives the relative "music/moved.mp3", which resolves against /moved
                    // to /music/moved.mp3 and so to the audio body; /loop redirects to itself with
                    // 307.
                    exchange.getResponseHeaders().set("Location", path.equals("/loop") ? "/loop" : "music/moved.mp3");
                    exchange.sendResponseHeaders(path.equals("/loop") ? 307 : 302, -1);
                } else {
                    // Any other path, such as /missing.mp3, gets 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent that carries a category matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Releases any handler still parked on the latch before services are destroyed and the
        // server is stopped, so no request thread waits its full ten seconds.
        slowBody.countDown();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        server.stop(0);
    }

    /**
     * Waits at most ten seconds, so a handler never hangs for good; an interrupt is restored
     * rather than swallowed.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the services the app has started, as Android would: each intent crosses a Parcel and goes
     * to onStartCommand of the one live instance of its class (IntentServices work on their own thread).
     */
    private void runStartedServices() throws ClassNotFoundException {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Writing the intent to a Parcel and reading it back gives the service a copy whose
            // extras must be unmarshalled again, as on a real start.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Without the app's class loader, Parcelable extras from the app's classes could not
            // be read back from the copy.
            intent.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                // The class is taken from the intent's component; the first intent for a class
                // creates the service, and every later one reuses it.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            // The loop drains the queue, including services started while earlier intents were
            // being handled.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Lets the app run until a broadcast of this action (with key = value, if a key is given) arrives. */
    private Intent await(String action, String key, String value) throws Exception {
        // Wall-clock deadline; background download threads run on real time, not the looper clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper delivers broadcasts queued for the receiver before received
            // is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            for (Intent intent : received) {
                if (action.equals(intent.getAction()) && (key == null || value.equals(intent.getStringExtra(key)))) {
                    return intent;
                }
            }
            // Fails the test with the action and value once ten seconds have passed; otherwise the
            // loop sleeps briefly and tries again.
            assertTrue("no " + action + " " + value, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A started AudioCacheService, reached through its binder as the screens reach it. */
    private AudioCacheService cacheService() throws Exception {
        // Shares the services map with runStartedServices, so binder calls and startService
        // intents reach the same instance.
        Service service = services.get(AudioCacheService.class.getName());
        if (service == null) {
            service = Robolectric.buildService(AudioCacheService.class).create().get();
            services.put(AudioCacheService.class.getName(), service);
        }
        return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
    }

    /**
     * The EXTRA_STATUS of each status-change broadcast for this uri, in the order received.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInPlace() throws Exception {
        // The escape and the query test how the file name is built: the path must end
        // "_Duet_20Song.mp3" with nothing from the query.
        String uri = url("/music/Duet%20Song.mp3?session=1");
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true));
        Intent downloaded = await(AudioCacheService.BROADCAST_DOWNLOADED, EXTRA_FROM_URI, uri);
        String path = downloaded.getStringExtra(EXTRA_TO_PATH);
        assertTrue(downloaded.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The DOWNLOADING broadcast arrived earlier and is found at once in received; it names the
        // same target path.
        assertEquals(path, await(AudioCacheService.BROADCAST_DOWNLOADING, EXTRA_FROM_URI, uri).getStringExtra(EXTRA_TO_PATH));
        assertEquals(new File(CacheSettings.getCacheDirectory()), new File(path).getParentFile());
        assertTrue(path, path.endsWith("_Duet_20Song.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // No partial file remains beside the finished one.
        assertFalse(new File(path + ".part").exists());
        assertEquals("audio/*", accept);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));

        AudioCacheService cache = cacheService();
        assertTrue(cache.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertEquals(path, cache.getItem(uri).path);

        // Asked again, the file in the cache is reported at once and not fetched again.
        cache.downloadFile(uri, false, false);
        Intent again = await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, EXTRA_FROM_URI, uri);
        assertEquals(path, again.getStringExtra(EXTRA_TO_PATH));
        assertEquals(CacheState.READY, cache.getStatus(uri));
        // Still one request: the second downloadFile was answered from the cache.
        assertEquals(Integer.valueOf(1), hits.get("/music/Duet Song.mp3"));
    }

    @Test
    public void redirectsAreFollowedAndFailuresEndInError() throws Exception {
        AudioCacheService cache = cacheService();
        String moved = url("/moved");
        cache.downloadFile(moved, false, false);
        String path = await(AudioCacheService.BROADCAST_DOWNLOADED, EXTRA_FROM_URI, moved).getStringExtra(EXTRA_TO_PATH);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        // Binding a socket and closing it at once yields a loopback port with nothing listening,
        // so the fourth uri fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // The four cases are a 404, a non-audio page, a redirect loop and a refused connection.
        String[] failing = {url("/missing.mp3"), url("/page"), url("/loop"), "http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3"};
        for (String uri : failing) {
            // Each request is accepted; the failure shows up only later as the ERROR status.
            assertTrue(cache.downloadFile(uri, false, false));
            // Any ERROR status matches, which works only because received is cleared after each
            // round.
            await(AudioCacheService.BROADCAST_STATUS_CHANGE, EXTRA_STATUS, "ERROR");
            assertEquals(uri, Arrays.asList("QUEUED", "ERROR"), statuses(uri));
            assertFalse(cache.isCached(uri));
            // The target path is still computed for a failed uri, and neither it nor its .part
            // file exists.
            String target = cache.getFilePath(uri);
            assertFalse(new File(target).exists());
            assertFalse(new File(target + ".part").exists());
            received.clear();
        }
        // One first request plus five redirects to itself reached /loop before that download ended
        // in ERROR.
        assertEquals(Integer.valueOf(6), hits.get("/loop"));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService cache = cacheService();
        String uri = url("/slow/track.mp3");
        cache.downloadFile(uri, false, false);
        // A second request for a uri already queued or running is dropped by the downloader.
        cache.downloadFile(uri, false, false);
        await(AudioCacheService.BROADCAST_DOWNLOADING, EXTRA_FROM_URI, uri);
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));

        cache.cancelDownload(uri);
        // Delivers any intent that cancelDownload started before the stalled response is released.
        runStartedServices();
        // Lets the parked handler finish, so the download thread is no longer blocked on the body.
        slowBody.countDown();
        await(AudioCacheService.BROADCAST_STATUS_CHANGE, EXTRA_STATUS, "CANCELLED");
        // The next download runs once the downloader's queue before it is done.
        String next = url("/music/next.mp3");
        cache.downloadFile(next, false, false);
        await(AudioCacheService.BROADCAST_DOWNLOADED, EXTRA_FROM_URI, next);
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        String path = cache.getFilePath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        // One request only: the duplicate downloadFile made no second fetch.
        assertEquals(Integer.valueOf(1), hits.get("/slow/track.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedFileAndReportsAFailure() throws Exception {
        AudioCacheService cache = cacheService();
        String uri = url("/music/kept.mp3");
        // The file is put where the service itself would name it, and the cache directory is
        // created if needed.
        File file = new File(cache.createFileName(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // Marks the file as cached without any download.
        cache.setItemPath(uri, file.getPath());
        cache.setItemCached(uri, true);

        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri));
        Intent deleted = await(AudioCacheService.BROADCAST_DELETED, EXTRA_FROM_URI, uri);
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After a delete the item stays known and is back in READY.
        assertEquals(CacheState.READY, cache.getStatus(uri));

        // A path that cannot be deleted (a folder that is not empty) is reported, and stays cached.
        String stuck = url("/music/stuck.mp3");
        File folder = new File(cache.createFileName(stuck));
        new File(folder, "inside").mkdirs();
        cache.setItemPath(stuck, folder.getPath());
        cache.setItemCached(stuck, true);
        // The call still returns true; the failure comes later as an ERROR broadcast keyed by
        // EXTRA_FILE, not EXTRA_FROM_URI.
        assertTrue(cache.deleteCachedFile(stuck));
        Intent error = await(AudioCacheService.BROADCAST_ERROR, EXTRA_FILE, stuck);
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(cache.isCached(stuck));
    }

    @Test
    public void switchingTheCacheFileSavesTheMapAndLoadsTheNext() throws Exception {
        AudioCacheService cache = cacheService();
        // The first switch only loads, since nothing is waited for as saved beforehand.
        cache.switchCache("Audio188659_cache.dat");
        await(AudioCacheService.BROADCAST_LOADED, EXTRA_FILENAME, "Audio188659_cache.dat");
        String a = url("/music/a.mp3");
        String b = url("/music/b.mp3");
        cache.setItemPath(a, "/cache/a.mp3");
        cache.setItemCached(a, true);
        cache.setItemSizeAndStatus(a, 7, CacheState.DOWNLOADED);
        cache.setItemSize(b, 3);
        cache.setItemStatus(b, CacheState.DOWNLOADING);

        // A switch saves the current map under its old name and then loads the new one.
        cache.switchCache("Audio188967_cache.dat");
        await(AudioCacheService.BROADCAST_SAVED, EXTRA_FILENAME, "Audio188659_cache.dat");
        await(AudioCacheService.BROADCAST_LOADED, EXTRA_FILENAME, "Audio188967_cache.dat");
        assertTrue(new File(app.getFilesDir(), "Audio188659_cache.dat").exists());
        // No temporary file is left once the save is done.
        assertFalse(new File(app.getFilesDir(), "Audio188659_cache.dat.tmp").exists());
        assertFalse(cache.containsItem(a));
        // c exists only in the second map, so its absence at 405 shows the maps are kept apart.
        cache.setItemStatus(url("/music/c.mp3"), CacheState.READY);

        // Cleared so the awaits below cannot match the SAVED and LOADED broadcasts already
        // received for the same names.
        received.clear();
        cache.switchCache("Audio188659_cache.dat");
        await(AudioCacheService.BROADCAST_SAVED, EXTRA_FILENAME, "Audio188967_cache.dat");
        await(AudioCacheService.BROADCAST_LOADED, EXTRA_FILENAME, "Audio188659_cache.dat");
        CacheItem itemA = cache.getItem(a);
        assertEquals(Arrays.asList(a, "/cache/a.mp3", true, 7, CacheState.DOWNLOADED),
                Arrays.asList(itemA.uri, itemA.path, itemA.cached, itemA.size, itemA.state));
        CacheItem itemB = cache.getItem(b);
        // A download does not survive the process: it comes back queued.
        assertEquals(Arrays.asList(b, "", false, 3, CacheState.QUEUED),
                Arrays.asList(itemB.uri, itemB.path, itemB.cached, itemB.size, itemB.state));
        assertFalse(cache.containsItem(url("/music/c.mp3")));
        // The loaded map reports its status changes.
        cache.setItemStatus(a, CacheState.PLAYING);
        // The status broadcast is queued on the main looper and arrives only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PLAYING"), statuses(a));

        // An unreadable file loads as an empty map.
        Files.write(new File(app.getFilesDir(), "broken.dat").toPath(), new byte[]{0, 0, 0, 9});
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "broken.dat"));
        await(AudioCacheService.BROADCAST_LOADED, EXTRA_FILENAME, "broken.dat");
        // The loaded map replaced the old one, so a is gone.
        assertFalse(cache.containsItem(a));
    }
}

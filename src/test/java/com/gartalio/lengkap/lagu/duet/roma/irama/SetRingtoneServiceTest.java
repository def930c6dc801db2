/*
 * Drives SetRingtoneService under Robolectric and reads back what it wrote to the shadow media
 * store. Each call hands the service an intent naming a playlist item, a sound type and the asset
 * folder, then runs onHandleIntent on the test thread. The one test builds a playlist from an
 * asset track, a local file and a track served over loopback HTTP. It checks the written bytes,
 * the inserted columns, the default sound URIs and the reply broadcast, and finally that an
 * unreadable track leaves the alarm default alone.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The folder sent with every intent; the tone bytes are read from track_1.wav under it, and
     * the playlist arrays used below are the Audio188659 ones.
     */
    private static final String FOLDER = "Audio188659/playlist_663724_341420_188659";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * One service instance serves every setAsSound call; onHandleIntent is called directly, so
     * each call has finished before the next assertion runs.
     */
    private final SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

    /**
     * Sends the screens' intent for item; returns the bytes the media store received for the new
     * row (the shadow media store numbers the rows from 1).
     */
    private byte[] setAsSound(AudioItem item, int type, int rowId) {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The capture stream sits at the row URI, so rowId has to match the id the shadow gives
        // the next inserted row for it to see the service's writes.
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(rowId)), written);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        service.onHandleIntent(intent);
        return written.toByteArray();
    }

    private Intent lastBroadcast() {
        // Throws if nothing has been broadcast yet; the package check requires the reply to be
        // limited to this app's package.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName(), last.getPackage());
        return last;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1, then closes the stream, so the asset
        // comes back whole.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsAssetFileAndDownloadedTracksAsEachSoundType() throws IOException {
        final byte[] tone = read(app.getAssets().open(FOLDER + "/track_1.wav"));
        File bell = new File(app.getFilesDir(), "bell.ogg");
        FileOutputStream out = new FileOutputStream(bell);
        // The bell file holds only the first 1000 bytes of the tone, so the notification check can
        // tell it from a copy of the whole asset.
        out.write(tone, 0, 1000);
        out.close();
        // Port 0 lets the system pick a free loopback port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/wake", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Declares and sends exactly the tone's first 2000 bytes, so the alarm row must
                // hold precisely those; the asset has to be at least 2000 bytes long.
                exchange.sendResponseHeaders(200, 2000);
                exchange.getResponseBody().write(tone, 0, 2000);
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/wake";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = FOLDER;
        // The asset arrays supply the leading entries; expand appends the bell file and then the
        // URL, which the checks reach as items 2 and 3, and titles only the bell.
        Playlist playlist = expander.addTracks(app, R.array.Audio188659_track_files, R.array.Audio188659_track_titles,
                R.array.Audio188659_track_descriptions, R.array.Audio188659_track_types)
                .expand(new String[] { bell.getPath(), url }, new String[] { "Bell" }, null, null).build();
        try {
            // The rows are numbered 1, 2, 3 in call order, matching the rowId each call registers.
            assertArrayEquals(tone, setAsSound(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE, 1));
            assertArrayEquals(Arrays.copyOf(tone, 1000), setAsSound(playlist.getItem(2), RingtoneManager.TYPE_NOTIFICATION, 2));
            assertArrayEquals(Arrays.copyOf(tone, 2000), setAsSound(playlist.getItem(3), RingtoneManager.TYPE_ALARM, 3));
        }
        finally {
            // Stopped in finally, so a failed assertion does not leave the server thread running.
            server.stop(0);
        }

        // Each insert becomes one line: relative path with display name, title, MIME type, then
        // the ringtone, notification, alarm and music flags, so one string compare checks all
        // three rows and their order.
        String rows = "";
        for (ShadowContentResolver.InsertStatement insert : shadowOf(resolver).getInsertStatements()) {
            ContentValues v = insert.getContentValues();
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            rows += v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
                    + "|" + v.getAsString(MediaStore.MediaColumns.TITLE) + "|" + v.getAsString(MediaStore.MediaColumns.MIME_TYPE)
                    + "|" + v.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE)
                    + v.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)
                    + v.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)
                    + v.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC) + "\n";
        }
        // The folder follows the sound type; the URL track is named after its last path segment,
        // wake, and stored as MP3.
        assertEquals("Ringtones/Tone 1.wav|Tone 1|audio/x-wav|truefalsefalsefalse\n"
                + "Notifications/Bell.ogg|Bell|audio/ogg|falsetruefalsefalse\n"
                + "Alarms/wake.mp3|wake|audio/mpeg|falsefalsetruefalse\n", rows);
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals("content://media/external/audio/media/2",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
        assertEquals("content://media/external/audio/media/3",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());
        // Only the last broadcast is checked, the one for the alarm call, which carries back the
        // type and the item with its URL.
        Intent done = lastBroadcast();
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, done.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, done.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(url, ((AudioItem) done.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);

        // A track that cannot be read sets nothing and answers ERROR.
        playlist = new Playlist.PlaylistExpander(app).expand(new String[] { "missing.wav" }, null, null, null).build();
        // Row 4 is registered for capture but its bytes are not checked; only the broadcast and
        // the alarm default are.
        setAsSound(playlist.getItem(0), RingtoneManager.TYPE_ALARM, 4);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, lastBroadcast().getAction());
        // The alarm default still points at row 3 from the download above.
        assertEquals("content://media/external/audio/media/3",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());
    }
}

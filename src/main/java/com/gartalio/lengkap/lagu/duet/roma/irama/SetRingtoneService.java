/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * folder and sound type from the intent. copyToMediaStore opens the source through open and
 * streams it with copy into a new media store entry in that type's shared folder, and the returned
 * uri becomes that type's default. Any IOException or RuntimeException along the way, including a
 * missing or unknown type or a null item, turns into the error broadcast instead. The result
 * broadcast, limited to this package, always carries back the type and the item, so the receiver
 * can tell which request it answers.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the shared
 * folder of that sound type, registers the copy with the media store and makes it the default.
 * The screens have already checked storage, permissions and the item (no live streams). Answers
 * with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Common prefix for every extra and broadcast action name declared below.
     */
    static final String S = "com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = S + "AUDIO_ITEM";
    /** The playlist's folder, the base of an asset item's path; may be null or empty. */
    public static final String EXTRA_AUDIO_FOLDER = S + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = S + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = S + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = S + "ERROR";

    /**
     * Applied separately to connecting and to each read of an http source: 15000 ms, fifteen
     * seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // The value is -1 when the extra is absent; copyToMediaStore then throws
        // IllegalArgumentException, which ends in BROADCAST_ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        Intent result;
        try {
            Uri uri = copyToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            // Reached only after the copy is registered, so a failed copy leaves the current
            // default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        }
        catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.putExtra(EXTRA_AUDIO_ITEM, item);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's package.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /** Copies the item as "title.ext" into the sound type's folder; returns its media store uri. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        String segment = Uri.parse(item.uri).getLastPathSegment();
        if (segment == null) {
            segment = "sound";
        }
        int dot = segment.lastIndexOf('.');
        // Without an extension the track is taken for MP3, the common stream format.
        String extension = dot > 0 ? segment.substring(dot + 1).toLowerCase(Locale.US) : "mp3";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The item's title comes first, else the segment without its extension: "Track.ogg" with
        // no title gives "Track", while ".ogg" stays ".ogg".
        String title = !TextUtils.isEmpty(item.title) ? item.title : dot > 0 ? segment.substring(0, dot) : segment;
        // Each of \ / : * ? " < > | becomes an underscore; for example, "Side A/B: Live" with
        // "mp3" gives "Side A_B_ Live.mp3".
        String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + extension;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // audio/mpeg is used when the extension maps to no known MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, matching the type checked above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        InputStream in = open(item, folder);
        try {
            // From API 29 the file is created through the media store with DISPLAY_NAME and
            // RELATIVE_PATH rather than through a file path.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The row is inserted before any bytes are written, and its uri is then the target
                // of openOutputStream.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + fileName);
                }
                try {
                    OutputStream out = resolver.openOutputStream(uri);
                    if (out == null) {
                        throw new IOException("Cannot write " + uri);
                    }
                    copy(in, out);
                }
                catch (IOException e) {
                    // A failed write removes the inserted row so no empty entry is left, then
                    // rethrows to reach the error broadcast.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, fileName);
            // copy closes the FileOutputStream; the input is closed by the finally block below.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath picks the media table that matches the file's storage location.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy set before keeps its one row.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("The media store refused " + file);
            }
            return uri;
        }
        finally {
            // Closed on every path, whether the copy succeeds or fails; copy itself closes only
            // its output.
            in.close();
        }
    }

    /** The asset in the playlist's folder, the local file, or the URL's body. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is relative to the playlist folder when one is given; for example,
            // folder "tones" and uri "a.mp3" open "tones/a.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        if (item.trackType == AudioItem.TrackType.FILE) {
            return new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        // Any status other than 200 is a failure, and the connection is released before the
        // exception is thrown.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}

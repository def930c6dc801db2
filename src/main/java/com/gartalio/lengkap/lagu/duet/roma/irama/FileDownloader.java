package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.IntentService;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads files over HTTP, one at a time, for AudioCacheService. A request (no action) names the
 * URL, the target path, the Accept header and the content types to refuse; the body goes to
 * "path.part", which replaces the target once complete. Each download reports by broadcast:
 * DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR, with the uri as sent.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.UNACCEPTABLE_MIME_TYPES";
    /** Marks a request dropped in onStartCommand. */
    private static final String EXTRA_DROPPED = "com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.extra.DROPPED";
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_REDIRECTS = 5;

    /** Uris of the downloads queued or running. */
    private final Set<String> requests = new HashSet<String>();
    /** The uri whose download is to stop; read by the copy loop. */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL takes effect here, at once, since the worker is busy with the download it stops. A
     * request whose uri is already queued or running is dropped; it still goes through the queue, as
     * a no-op, so that the service stops after its last start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        } else {
            synchronized (requests) {
                if (!requests.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    intent.putExtra(EXTRA_DROPPED, true);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null || intent.getBooleanExtra(EXTRA_DROPPED, false)) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean isAutoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        File part = new File(toPath + ".part");
        cancelUri = null;
        try {
            HttpURLConnection connection = connect(fromUri, intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            try {
                String type = connection.getContentType();
                if (type != null) {
                    type = type.split(";")[0].trim().toLowerCase(Locale.US);
                    ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                    if (refused.contains(type)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
                sendBroadcast(result("DOWNLOADING", fromUri, toPath).putExtra(AudioCacheService.EXTRA_AUTOPLAY, isAutoplay));
                if (!copy(connection.getInputStream(), part, fromUri)) {
                    part.delete();
                    sendBroadcast(result("CANCELLED", fromUri, toPath));
                    return;
                }
            } finally {
                connection.disconnect();
            }
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Cannot move the download to " + toPath);
            }
            sendBroadcast(result("DOWNLOADED", fromUri, toPath).putExtra(AudioCacheService.EXTRA_AUTOPLAY, isAutoplay));
        } catch (IOException e) {
            part.delete();
            sendBroadcast(result("ERROR", fromUri, toPath).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            synchronized (requests) {
                requests.remove(fromUri);
            }
        }
    }

    /** Opens the URL and follows redirects by hand (also between http and https) to an HTTP 200. */
    private static HttpURLConnection connect(String fromUri, String accept) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            boolean isRedirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!isRedirect || location == null) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            if (redirects == MAX_REDIRECTS) {
                throw new IOException("Too many redirects for " + fromUri);
            }
            url = new URL(url, location);
        }
    }

    /** Copies the body into the part file; false when the download was cancelled on the way. */
    private boolean copy(InputStream in, File part, String fromUri) throws IOException {
        part.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (fromUri.equals(cancelUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    private Intent result(String name, String fromUri, String toPath) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        return intent;
    }
}

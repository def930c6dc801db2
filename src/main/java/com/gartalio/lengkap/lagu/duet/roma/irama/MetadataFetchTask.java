package com.gartalio.lengkap.lagu.duet.roma.irama;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a live stream's status from its SHOUTcast server's status page, 7.html. */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /** Receives the stream status on the main thread: one call per task. */
    abstract static class ResultCallback {

        /** The status; TrackMetadata.empty() when the server gives none, null after an error (by default). */
        abstract void onMetadata(TrackMetadata metadata);

        /** The task was cancelled before it answered. */
        void onCancelled() {
        }

        /** The server could not be reached or read; by default a null answer. */
        void onError(Exception e) {
            onMetadata(null);
        }
    }

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultCallback callback;
    private Exception error;

    MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Fetches 7.html from the server of the stream address; empty() for a non-HTTP address, an answer other
     * than 200 or a page that is not a status record.
     */
    @Override
    protected TrackMetadata doInBackground(String... uris) {
        if (!isHttp(uris[0])) {
            return TrackMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // a SHOUTcast server answers other clients with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            return parse(read(connection.getInputStream()));
        } catch (Exception e) {
            error = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onMetadata(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }

    /** The first MAX_PAGE_BYTES of the page. */
    private static String read(InputStream in) throws IOException {
        try {
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            while (length < page.length && (count = in.read(page, length, page.length - length)) != -1) {
                length += count;
            }
            return new String(page, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body's text as "current,status,peak,max,unique,bitrate,song title" (the title may hold commas),
     * else empty().
     */
    private static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "");
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
        String title = fields[6].replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&").trim();
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}

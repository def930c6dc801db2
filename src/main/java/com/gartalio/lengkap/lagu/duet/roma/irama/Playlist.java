package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen, with the current track and the play order. One instance is shared by
 * the activity, AudioService and background tasks, so every method is synchronized.<p>
 *
 * Positions are display positions: shuffling changes only the play order that advance and previous
 * follow, never where a track sits in the list.
 */
public class Playlist {
    /** Names are stored in the preference "PLAYLIST_MODE". */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    /** Names are stored in the preference "REPEAT_MODE". */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /** TRACK_COMPLETED is sent by AudioService when a track ends; ONE_TRACK then keeps the track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }
    public enum PlaylistSource { AUTOMATIC }

    private static final Random RANDOM = new Random();

    /** Identity key; the folder unless the manager's expander was given another id. */
    public String id;
    /** Asset folder of the screen; an asset's path is folder + "/" + uri. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Class name of the screen that owns the list. */
    public String ownerClassName;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Display positions in shuffled play order; made by shuffle() or by the first step in SHUFFLE. */
    private int[] shuffledOrder;

    Playlist() {
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Display position of the current track, -1 when there is none. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes -1 or a valid position; any other value is ignored. */
    public synchronized void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Position of the first track that is the same as item, else -1. */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the first track with this uri, else -1. */
    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (same(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same id and folder; the tracks are not compared, so a refreshed list still matches. */
    public synchronized boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || same(id, other.id) && same(folder, other.folder));
    }

    /**
     * Same instance, or the same uris in the same play order. The other list is read under its own
     * lock only, so two threads comparing two lists both ways cannot deadlock.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        return other != null && other.playOrderUris().equals(playOrderUris());
    }

    /** Makes a new random play order that starts with the current track. */
    public synchronized void shuffle() {
        shuffledOrder = newShuffledOrder();
    }

    /**
     * Moves to the next track in play order. With no current track it moves to the first. A
     * completed track under ONE_TRACK stays current. At the end it wraps to the first track unless
     * repeat is OFF, and then stays and returns false.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED) {
            return true;
        }
        int step = stepOf(order, currentIndex);
        if (step + 1 < order.length) {
            currentIndex = order[step + 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order; with no current track to the first. At the start
     * it wraps to the last track unless repeat is OFF, and then stays and returns false.
     */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        int step = stepOf(order, currentIndex);
        if (step > 0) {
            currentIndex = order[step - 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order[order.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /**
     * True when some entry of the screen's arrays is a remote playlist, which the manager must
     * fetch; false when the list can be built from the arrays at once.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], entry(files, i)) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before lists are compared; the comparisons keep no cached result, so nothing is kept to clear. */
    public static void clearMatchCache() {
    }

    private synchronized List<String> playOrderUris() {
        List<String> uris = new ArrayList<String>();
        if (items.isEmpty()) {
            return uris;
        }
        for (int position : playOrder()) {
            uris.add(items.get(position).uri);
        }
        return uris;
    }

    /** Display order, or the shuffled order while SHUFFLE is on. Needs a non-empty list. */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            int[] order = new int[items.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            return order;
        }
        if (shuffledOrder == null || shuffledOrder.length != items.size()) {
            shuffledOrder = newShuffledOrder();
        }
        return shuffledOrder;
    }

    private int[] newShuffledOrder() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        int[] order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
        return order;
    }

    private static int stepOf(int[] order, int position) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == position) {
                return i;
            }
        }
        return -1;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String entry(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    private static String text(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /** The saved form that PlaylistStore writes. */
    synchronized JSONObject toJson(long timestamp) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", id);
        json.put("folder", folder);
        json.put("source", source.name());
        json.put("ownerClassName", ownerClassName);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playbackState", playbackState.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("trackType", item.trackType.name());
            array.put(track);
        }
        json.put("items", array);
        return json;
    }

    /** Reads the saved form; a missing or unknown constant name throws IllegalArgumentException. */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = text(json, "id");
        playlist.folder = text(json, "folder");
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.ownerClassName = text(json, "ownerClassName");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                    AudioItem.TrackType.valueOf(track.getString("trackType")));
            item.artist = text(track, "artist");
            item.album = text(track, "album");
            item.year = text(track, "year");
            playlist.items.add(item);
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist: on the activity side at once from the screen's arrays (addTracks), on the
     * manager's worker thread with remote playlist entries fetched over HTTP (expand).
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private String id;
        private volatile PlaylistStore.LoadMode state = PlaylistStore.LoadMode.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        /** The header of the manager's template: its id and folder. */
        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds one track per entry of the four arrays, as they are (no network). */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.parse(entry(trackTypes, i), files[i])));
            }
            return this;
        }

        /**
         * As addTracks, but each remote playlist entry is fetched and replaced by the tracks it
         * lists; an entry that cannot be fetched stays as one URL track. Stops between entries once
         * cancelled. Runs on a worker thread.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (!start()) {
                return this;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = entry(titles, i);
                String description = entry(descriptions, i);
                AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i), files[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        items.addAll(fetch(files[i], description));
                    } catch (IOException e) {
                        e.printStackTrace();
                        items.add(new AudioItem(files[i], title, description, AudioItem.TrackType.URL));
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            finish();
            return this;
        }

        /** A new playlist with the header and the tracks added so far, and no current track. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : folder;
            playlist.folder = folder;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistStore.LoadMode.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoadMode.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoadMode.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoadMode.RUNNING;
        }

        private synchronized boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = PlaylistStore.LoadMode.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (!isCancelled()) {
                state = PlaylistStore.LoadMode.DONE;
            }
        }

        private static List<AudioItem> fetch(String url, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                String text = readText(connection.getInputStream(), null).trim();
                if (text.regionMatches(true, 0, "[playlist]", 0, 10)) {
                    return parsePls(base, text, description);
                } else if (text.startsWith("<")) {
                    return parseRss(base, text, description);
                }
                return parseM3u(base, text, description);
            } finally {
                connection.disconnect();
            }
        }

        /** pls: FileN=url and TitleN=title, in the order of N. */
        private static List<AudioItem> parsePls(URL base, String text, String description) throws IOException {
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new TreeMap<Integer, String>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
                String value = line.substring(equals + 1).trim();
                if (key.startsWith("file") && key.length() > 4 && isNumber(key.substring(4))) {
                    files.put(Integer.valueOf(key.substring(4)), value);
                } else if (key.startsWith("title") && key.length() > 5 && isNumber(key.substring(5))) {
                    titles.put(Integer.valueOf(key.substring(5)), value);
                }
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                tracks.add(new AudioItem(new URL(base, file.getValue()).toString(), titles.get(file.getKey()),
                        description, AudioItem.TrackType.URL));
            }
            return tracks;
        }

        /** m3u: one URL a line; an #EXTINF line gives the title (after its comma) of the next URL. */
        private static List<AudioItem> parseM3u(URL base, String text, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(new AudioItem(new URL(base, line).toString(), title, description,
                            AudioItem.TrackType.URL));
                    title = null;
                }
            }
            return tracks;
        }

        /** RSS: each item's enclosure url, with the item's title. */
        private static List<AudioItem> parseRss(URL base, String text, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(text));
                boolean inItem = false;
                String title = null;
                String url = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(parser.getName())) {
                            inItem = true;
                            title = null;
                            url = null;
                        } else if (inItem && "title".equals(parser.getName())) {
                            title = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(parser.getName())) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        if (url != null) {
                            tracks.add(new AudioItem(new URL(base, url).toString(), title, description,
                                    AudioItem.TrackType.URL));
                        }
                        inItem = false;
                    }
                }
            } catch (XmlPullParserException e) {
                throw new IOException(e);
            }
            return tracks;
        }

        private static boolean isNumber(String text) {
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isDigit(text.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Reads and writes a playlist file in the app's internal storage. */
    public static class PlaylistStore {
        public enum LoadMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The managers write CANCELLED from the main thread while a load runs. */
        public volatile LoadMode state = LoadMode.PENDING;
        /** Save time of the file that load() read, in milliseconds. */
        public volatile long timestamp;
        private final Playlist playlist;
        private Playlist loaded;

        public PlaylistStore() {
            this(null);
        }

        /** A store that saves this playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, another read error
         * IOException. Returns as soon as it finds the store cancelled; a file that does not parse
         * leaves it FAILED without throwing.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadMode.RUNNING;
            String text;
            try {
                text = readText(context.openFileInput(filename), this);
            } catch (IOException e) {
                state = LoadMode.FAILED;
                throw e;
            }
            if (text == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                loaded = fromJson(json);
                timestamp = json.has("timestamp") ? json.getLong("timestamp")
                        : new File(context.getFilesDir(), filename).lastModified();
                if (state == LoadMode.RUNNING) {
                    state = LoadMode.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                loaded = null;
                state = LoadMode.FAILED;
            }
        }

        /** The playlist that load() read, or null. */
        public Playlist readPlaylist(Context context) {
            return loaded;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoadMode.RUNNING;
            try {
                long now = System.currentTimeMillis();
                byte[] data = playlist.toJson(now).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                timestamp = now;
                state = LoadMode.DONE;
            } catch (JSONException e) {
                state = LoadMode.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadMode.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadMode.FAILED;
        }

        public boolean isPending() {
            return state == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return state == LoadMode.RUNNING;
        }
    }

    /**
     * Reads a stream as UTF-8 text and closes it. With a store, checks between buffers whether the
     * store was cancelled and then returns null.
     */
    private static String readText(InputStream in, PlaylistStore store) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (true) {
                if (store != null && store.isCancelled()) {
                    return null;
                }
                int count = in.read(chunk);
                if (count == -1) {
                    return buffer.toString("UTF-8");
                }
                buffer.write(chunk, 0, count);
            }
        } finally {
            in.close();
        }
    }
}

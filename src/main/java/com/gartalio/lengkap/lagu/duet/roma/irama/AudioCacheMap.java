/*
 * Keeps one cache record per uri, in insertion order, and carries the records three ways: through
 * the CacheBinding calls, to and from a versioned binary file through writeTo and readFrom, and
 * across intents as a Parcelable. Every setter goes through record, which creates an entry when it
 * is missing and refuses the read-only EMPTY map. For status changes, the listener is read under
 * the lock and called after it. getItem returns a copy, so changing the result does not change the
 * stored record.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.os.Parcel;
import android.os.Parcelable;
import com.gartalio.lengkap.lagu.duet.roma.irama.CacheItem.CacheState;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

/**
 * The audio cache's records, keyed by the track uri exactly as passed. Setters create a missing
 * record; readers never return null. Every method is synchronized, since the screens' sync tasks
 * call from worker threads; the listener is called outside the lock.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {
    /** A shared map that stays empty: its mutators do nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(true);

    /** The intent extra a map travels under between AudioCacheService, its saver and its loader. */
    static final String EXTRA_AUDIO_CACHE = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUDIO_CACHE";

    /**
     * This is the first int that writeTo writes. readFrom rejects any other value with an
     * IOException, and AudioCacheLoader then starts an empty map.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Insertion order fixes the order in which writeTo and writeToParcel emit records.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * True only for EMPTY. In that case record returns null, so every setter returns without
     * effect, and setListener keeps no listener.
     */
    private final boolean readOnly;
    private CacheListener listener;

    public AudioCacheMap() {
        this(false);
    }

    private AudioCacheMap(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** The record of a key, made if missing; null for an empty key or a read-only map. */
    private CacheItem record(String fileName) {
        // A null or empty key never becomes a record, so the setters skip it; the getters just
        // find nothing for it.
        if (readOnly || fileName == null || fileName.length() == 0) {
            return null;
        }
        // A missing key gets a new CacheItem built from the key, which the calling setter then
        // fills.
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem(fileName);
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        if (!readOnly) {
            this.listener = listener;
        }
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        // An unknown key yields a new empty item, never null. A known key's fields are copied one
        // by one into that item, so later updates to the map do not show through it.
        CacheItem item = items.get(fileName);
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.uri = item.uri;
            copy.path = item.path;
            copy.cached = item.cached;
            copy.size = item.size;
            copy.state = item.state;
        }
        return copy;
    }

    @Override
    public synchronized CacheState getStatus(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public void setItemSizeAndStatus(String fileName, int fileSize, CacheState status) {
        // The listener is read inside the lock and called after the lock is released, so it runs
        // without this map's lock held. A rejected key returns early and sends no notification.
        CacheListener target;
        synchronized (this) {
            CacheItem item = record(fileName);
            if (item == null) {
                return;
            }
            item.size = fileSize;
            item.state = status;
            target = listener;
        }
        if (target != null) {
            target.onStatusChanged(fileName, status);
        }
    }

    @Override
    public void setItemStatus(String fileName, CacheState status) {
        // Follows the same pattern as setItemSizeAndStatus but leaves the size unchanged.
        CacheListener target;
        synchronized (this) {
            CacheItem item = record(fileName);
            if (item == null) {
                return;
            }
            item.state = status;
            target = listener;
        }
        if (target != null) {
            target.onStatusChanged(fileName, status);
        }
    }

    @Override
    public synchronized boolean isCached(String fileName) {
        CacheItem item = items.get(fileName);
        // Returns false both for unknown keys and for known keys not yet marked cached.
        return item != null && item.cached;
    }

    @Override
    public synchronized void setItemCached(String fileName, boolean isCached) {
        CacheItem item = record(fileName);
        if (item != null) {
            item.cached = isCached;
        }
    }

    @Override
    public synchronized boolean containsItem(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public synchronized void setItemPath(String fileName, String absolutePath) {
        CacheItem item = record(fileName);
        if (item != null) {
            // A null path is stored as "", so writeTo's writeUTF never gets null from this field.
            item.path = absolutePath != null ? absolutePath : "";
        }
    }

    @Override
    public synchronized void setItemSize(String fileName, int fileSize) {
        CacheItem item = record(fileName);
        if (item != null) {
            item.size = fileSize;
        }
    }

    @Override
    public synchronized String getFilePath(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.path : "";
    }

    /** The URL's last path segment without query or fragment, made file-system safe; "audio" if empty. */
    @Override
    public String getFileName(String urlFileName) {
        String name = urlFileName != null ? urlFileName : "";
        int end = name.length();
        int query = name.indexOf('?');
        int fragment = name.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        // Only a '#' that comes before any '?' moves end further left.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        // Characters other than letters, digits, '.', '_' and '-' become '_', so "my song.mp3"
        // becomes "my_song.mp3". A uri ending in '/' leaves an empty name, which falls back to
        // "audio".
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        return name.length() > 0 ? name : "audio";
    }

    @Override
    public String getCacheDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    /** The cache folder's file for a uri: the uri's MD5, then its file name, so that names never clash. */
    @Override
    public String createFileName(String fileName) {
        try {
            // Hex MD5 of the whole uri's UTF-8 bytes, written as two lowercase digits per byte
            // with the high nibble first. The & 0xf drops the sign extension of negative bytes.
            // Uris that share a last segment therefore still get different files.
            byte[] digest = MessageDigest.getInstance("MD5").digest(fileName.getBytes(Charset.forName("UTF-8")));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            name.append('_').append(getFileName(fileName));
            return new File(getCacheDirectory(), name.toString()).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the records in AudioCacheSaver's file format (version, count, then each record). */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // The record fields are uri, path, cached, size and state name, and readFrom must read
        // them in this same order. Counts and sizes are 4-byte ints.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeInt(item.size);
            out.writeUTF(item.state.name());
        }
    }

    /**
     * Reads a map written by writeTo. A download does not outlive the process, so a record saved
     * while DOWNLOADING comes back QUEUED.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        AudioCacheMap map = new AudioCacheMap();
        // Reads exactly count records; a zero or negative count gives an empty map. A truncated
        // file throws EOFException, an IOException, which AudioCacheLoader turns into an empty
        // cache.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.size = in.readInt();
            String state = in.readUTF();
            // An unknown state name is rethrown as an IOException, so the loader's single catch
            // covers it too.
            try {
                item.state = CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state " + state);
            }
            if (item.state == CacheState.DOWNLOADING) {
                item.state = CacheState.QUEUED;
            }
            // Writes into items directly, bypassing record and the listener. If a uri appears
            // twice, the later record replaces the earlier one.
            map.items.put(item.uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The records only: the listener stays with this map. */
    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.uri);
            dest.writeString(item.path);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeInt(item.size);
            dest.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // A parcelled map always arrives writable, even when EMPTY was written, and with no
            // listener.
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(source.readString());
                item.path = source.readString();
                item.cached = source.readInt() != 0;
                item.size = source.readInt();
                // Unlike readFrom, this keeps DOWNLOADING as it is, and an unknown name throws
                // IllegalArgumentException.
                item.state = CacheState.valueOf(source.readString());
                map.items.put(item.uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

package com.gartalio.lengkap.lagu.duet.roma.irama;

/** One record of the audio cache: where a track's file is kept and what is happening to it. */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
                             PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The track uri, the record's key. */
    public String uri;
    /** Absolute path of the cached file, "" if none. */
    public String path = "";
    public int size;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}

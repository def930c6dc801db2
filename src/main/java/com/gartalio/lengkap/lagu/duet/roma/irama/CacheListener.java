package com.gartalio.lengkap.lagu.duet.roma.irama;

/** Told of every status set on a cache record; fileName is the record's key (the track uri). */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}

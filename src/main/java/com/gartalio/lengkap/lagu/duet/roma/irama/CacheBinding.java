package com.gartalio.lengkap.lagu.duet.roma.irama;

/** The audio cache's records, keyed by track uri; offered by AudioCacheMap and AudioCacheService. */
public interface CacheBinding {
    void setListener(CacheListener listener);

    CacheItem getItem(String fileName);

    CacheItem.CacheState getStatus(String fileName);

    void setItemStatus(String fileName, CacheItem.CacheState status);

    boolean isCached(String fileName);

    void setItemCached(String fileName, boolean isCached);

    boolean containsItem(String fileName);

    void setItemPath(String fileName, String absolutePath);

    void setItemSize(String fileName, int fileSize);

    void setItemSizeAndStatus(String fileName, int fileSize, CacheItem.CacheState status);

    /** Absolute path of the record's cached file, "" if none. */
    String getFilePath(String fileName);

    /** The file-system safe last path segment of a URL. */
    String getFileName(String urlFileName);

    String getCacheDirectory();

    /** The absolute path a track's file is cached under. */
    String createFileName(String fileName);
}

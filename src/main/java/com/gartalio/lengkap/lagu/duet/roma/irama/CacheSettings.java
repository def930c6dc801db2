package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.os.Environment;

/** The audio cache's settings. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Master switch: downloads and deletes run, and cached marks are kept, only while it is on. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether queued downloads are sent again. */
    public static boolean isQueueEnabled() {
        return true;
    }

    /**
     * The cache folder inside the app's own external files folder, named without a Context (the
     * cache map that asks for it has none).
     */
    public static String getCacheDirectory() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.gartalio.lengkap.lagu.duet.roma.irama/files/AudioCache";
    }
}

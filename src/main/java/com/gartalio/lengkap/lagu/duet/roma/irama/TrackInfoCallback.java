package com.gartalio.lengkap.lagu.duet.roma.irama;

/** Receives a file or asset task's answer on the main thread: one call per task. */
abstract class TrackInfoCallback {

    /** The file's tags; null when none could be read. */
    abstract void onTrackInfo(TrackInfo info);

    /** The task was cancelled before it answered. */
    void onCancelled() {
    }

    /** The file could not be read (FileNotFoundException: a local file that is missing); by default a null answer. */
    void onError(Exception e) {
        onTrackInfo(null);
    }
}

package com.gartalio.lengkap.lagu.duet.roma.irama;

/**
 * State of a playlist manager's load, expand or save. The names are stored in the manager's
 * preferences and sent in its broadcasts, and read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

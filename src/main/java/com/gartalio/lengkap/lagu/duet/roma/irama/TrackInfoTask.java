package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.os.AsyncTask;

/** A track-info lookup (stream status or file tags); a screen keeps the running one so it can cancel it. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** True for an http:// or https:// address. */
    static boolean isHttp(String uri) {
        return uri != null
                && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }
}

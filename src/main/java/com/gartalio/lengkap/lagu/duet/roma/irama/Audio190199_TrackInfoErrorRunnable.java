/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the toast's context.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.widget.Toast;

final class Audio190199_TrackInfoErrorRunnable
implements Runnable {
    final Audio190199 activity;

    Audio190199_TrackInfoErrorRunnable(Audio190199 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

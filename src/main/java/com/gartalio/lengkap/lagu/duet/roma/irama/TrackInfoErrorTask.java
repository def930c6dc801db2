/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio188971 activity;
    
    TrackInfoErrorTask(Audio188971 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

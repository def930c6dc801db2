package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.widget.Toast;

/**
 * Provides the user interface action of displaying a Toast notification when the track info dialog to be shown is unavailable.
 */
final class TrackInfoErrorRunnable implements Runnable {
    
    final Audio188969 activity;
    
    TrackInfoErrorRunnable(Audio188969 activity) {
        this.activity = activity;
    }
    
    /**
     * Implements the user interface action of displaying a Toast notification when the track info dialog to be shown is unavailable.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay on screen after the failure.
        activity.removeDialog(3);
        
        // LENGTH_LONG keeps the failure message visible longer than LENGTH_SHORT.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG).show();
    }    
}

package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.widget.Toast;

final class Audio190199_TrackInfoErrorRunnable
implements Runnable {
    final /* synthetic */ Audio190199 this$0;

    Audio190199_TrackInfoErrorRunnable(Audio190199 outer) {
        this.this$0 = outer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed and a long toast is shown; no track fields change.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

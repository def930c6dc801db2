/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.widget.Toast;

/*package*/ final class Audio188970_TrackInfoErrorRunnable implements Runnable
{
  final Audio188970 activity;

  Audio188970_TrackInfoErrorRunnable(final Audio188970 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

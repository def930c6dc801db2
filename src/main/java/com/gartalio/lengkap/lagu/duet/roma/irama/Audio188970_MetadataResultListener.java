/*
 * Passes the result of a metadata fetch to the Audio188970 activity for one item: a successful
 * fetch shows the track info, and for the codes -3 and -1 the error message is kept on the
 * activity.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

/*package*/ final class Audio188970_MetadataResultListener extends MetadataFetchTask.ResultCallback
{
  final Audio188970 activity;
  final AudioItem item;

  Audio188970_MetadataResultListener(final Audio188970 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata result)
  {
    activity.showTrackInfo(item, result);
  }

  /**
   * Keeps the message for the result codes -3 and -1.
   */

  public final void onError(final String message, final int resultCode)
  {
    switch (resultCode)
    {
      case -3:
      case -1:
      {
        // Any other result code is ignored.
        activity.lastBadHtml = message;

        break;
      }
    }
  }
}

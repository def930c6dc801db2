/*
 * Runnable that closes dialog 3, refreshes the list, then opens track-info dialog 2 filled only
 * from the item's title and description.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

/*package*/ final class Audio188970_ShowTrackInfoRunnable implements Runnable
{
  final Audio188970 activity;
  final AudioItem item;

  Audio188970_ShowTrackInfoRunnable(final Audio188970 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);

    activity.hideRefreshAction();
    activity.refreshList();

    activity.trackInfoTitle = item.title;
    // The artist, album, year and shoutcast fields are cleared so that nothing from a previously
    // shown track appears.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    // Reset so the dialog opens scrolled to the top.
    activity.trackInfoScrollY = 0;

    activity.showingTrackInfo = true;

    activity.showDialog(2);
  }
}

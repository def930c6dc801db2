/*
 * Fills the activity's track info fields from a loaded track's tags and from the item, then shows
 * dialog 2. Before that it removes dialog 3 and hides the refresh action.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

/*package*/ final class Audio188970_TrackInfoLoadedCallback extends TrackInfoCallback
{
  final Audio188970 activity;
  final AudioItem item;

  Audio188970_TrackInfoLoadedCallback(final Audio188970 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo result)
  {
    activity.removeDialog(3);

    activity.hideRefreshAction();

    activity.trackInfoTitle = item.title;

    // A null result still shows the item's title and description, with artist, album and year left
    // blank.
    if (result != null) {
      activity.trackInfoArtist = result.artist;
      activity.trackInfoAlbum = result.album;
      activity.trackInfoYear = result.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;

    activity.showingTrackInfo = true;

    // The list is refreshed only after showingTrackInfo is set, and dialog 2 opens last, so it
    // shows this item's values.
    activity.refreshList();

    activity.showDialog(2);
  }
}

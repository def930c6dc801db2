package com.gartalio.lengkap.lagu.duet.roma.irama;

/*package*/ final class Audio188970$17 extends TrackInfoCallback
{
  final Audio188970 activity;
  final AudioItem item;

  Audio188970$17(final Audio188970 activity, final AudioItem item)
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

    // The lock released above is taken again before dialog 2 is shown.
    activity.refreshList();

    activity.showDialog(2);
  }
}

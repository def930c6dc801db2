/*
 * Callback that copies a TrackInfo result into the activity's track-info fields and then shows
 * dialog 2. The title and description always come from the item, and the shoutcast field is always
 * cleared.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

final class TrackInfoReadyCallback extends TrackInfoCallback {
    final AudioItem item;
    final Audio188971 activity;
    
    TrackInfoReadyCallback(Audio188971 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year, so values left over from an earlier
        // track are not shown.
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
        // The playlist view is refreshed after the fields are set and before dialog 2 opens.
        activity.refreshPlaylistView();
        activity.showDialog(2);
    }
}

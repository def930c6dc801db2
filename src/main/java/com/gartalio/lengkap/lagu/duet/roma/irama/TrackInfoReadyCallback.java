package com.gartalio.lengkap.lagu.duet.roma.irama;

final class TrackInfoReadyCallback extends TrackInfoCallback {
    final AudioItem item;
    final Audio188971 outer;
    
    TrackInfoReadyCallback(Audio188971 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        // With no result, artist, album and year are blanked so values from an earlier track are
        // not shown.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.refreshPlaylistView();
        outer.showDialog(2);
    }
}

package com.gartalio.lengkap.lagu.duet.roma.irama;

/**
 * Provides the user action of showing the track info dialog.
 */
final class TrackInfoLoadedCallback extends TrackInfoCallback {
    
    final Audio188969 activity;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio188969 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and the refresh item is hidden.
        activity.removeDialog(3);
        activity.hideRefreshItem();
        
        activity.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year, so the previous track's values are not
        // shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.refreshListAdapter();
        
        // The flag is set after the fields are filled and before dialog 2 is shown.
        activity.showingTrackInfo=true;
        
        activity.trackInfoScrollY = 0;
        
        activity.showDialog(2);
    }
}

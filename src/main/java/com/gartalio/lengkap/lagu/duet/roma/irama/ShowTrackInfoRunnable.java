package com.gartalio.lengkap.lagu.duet.roma.irama;

/**
 * Provides the user interface action of showing the track info dialog.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio188969 activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio188969 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Implements the user interface action of showing the track info dialog.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.hideRefreshItem();
        
        activity.trackInfoScrollY = 0;

        // With no lookup result, only the title and description come from the item. The other
        // fields are cleared.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshListAdapter();
        
        // The flag is set before dialog 2 is shown.
        activity.showingTrackInfo=true;
        activity.showDialog(2);
        
    }
}

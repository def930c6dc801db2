/*
 * Runnable that fills the activity's track-info fields from the item alone, with only the title
 * and description set and the other fields blank. It removes dialog 3, hides the refresh action
 * and refreshes the playlist view, then shows dialog 2.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio188971 activity;
    
    ShowTrackInfoTask(Audio188971 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        activity.refreshPlaylistView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

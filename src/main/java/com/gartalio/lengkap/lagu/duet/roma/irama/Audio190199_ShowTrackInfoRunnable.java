/*
 * Fills the activity's track-info fields using only the item's own title and description, leaving
 * artist, album, year and shoutcast blank. It then removes dialog 3 and shows dialog 2 with the
 * scroll position reset.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio190199_ShowTrackInfoRunnable
implements Runnable {
    final Audio190199 activity;
    final AudioItem item;

    Audio190199_ShowTrackInfoRunnable(Audio190199 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // Unlike the loaded-info callback, this refreshes the playlist view before the fields are
        // assigned.
        activity.refreshPlaylistView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

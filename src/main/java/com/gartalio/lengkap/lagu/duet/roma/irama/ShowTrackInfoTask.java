package com.gartalio.lengkap.lagu.duet.roma.irama;

/**
 * Shows dialog 2 with only title and description, blanking every field a previous track may have
 * filled.
 */
final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio188971 outer;
    
    ShowTrackInfoTask(Audio188971 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideRefreshAction();
        outer.refreshPlaylistView();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio190199_TrackInfoLoadedCallback
extends TrackInfoCallback {
    final /* synthetic */ Audio190199 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio190199_TrackInfoLoadedCallback(Audio190199 outer, AudioItem audioItem) {
        this.this$0 = outer;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Every field is assigned before refreshTrackInfoViews and showDialog(2), so the dialog
        // reflects this item.
        this.this$0.trackInfoShoutcast = "";
        Audio190199 audio190199 = this.this$0;
        AudioItem audioItem = this.val$item;
        audio190199.trackInfoDescription = audioItem.description;
        audio190199.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlaylistView();
        this.this$0.showDialog(2);
    }
}

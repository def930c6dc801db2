package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio190199_ShowTrackInfoRunnable
implements Runnable {
    final /* synthetic */ Audio190199 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio190199_ShowTrackInfoRunnable(Audio190199 outer, AudioItem audioItem) {
        this.this$0 = outer;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description; the other fields are emptied so earlier
        // values do not remain.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.refreshPlaylistView();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        Audio190199 audio190199 = this.this$0;
        AudioItem audioItem = this.val$item;
        audio190199.trackInfoDescription = audioItem.description;
        audio190199.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

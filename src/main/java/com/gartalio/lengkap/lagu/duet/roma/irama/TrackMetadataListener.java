package com.gartalio.lengkap.lagu.duet.roma.irama;

final class TrackMetadataListener extends MetadataFetchTask.ResultCallback {
    final AudioItem item;
    final Audio188971 outer;
    
    TrackMetadataListener(Audio188971 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.showTrackInfo(item, metadata);
    }
    

    public final void onFailure(String html, int error) {
        // Only errors -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored.
        switch (error) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                break;
        }
    }
}

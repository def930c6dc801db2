/*
 * Metadata callback that passes a successful fetch for its item on to the activity's
 * showTrackInfo.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

final class TrackMetadataListener extends MetadataFetchTask.ResultCallback {
    final AudioItem item;
    final Audio188971 activity;
    
    TrackMetadataListener(Audio188971 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.showTrackInfo(item, metadata);
    }
    

    public final void onFailure(String html, int error) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml; any other code is
        // ignored.
        switch (error) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
        }
    }
}

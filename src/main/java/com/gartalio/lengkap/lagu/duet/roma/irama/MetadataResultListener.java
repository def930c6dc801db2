package com.gartalio.lengkap.lagu.duet.roma.irama;

/**
 * Receives the results of a metadata fetch for one track and forwards them to the activity.
 */
final class MetadataResultListener extends MetadataFetchTask.ResultCallback {
    
    final Audio188969 activity;
    final AudioItem item;

    MetadataResultListener(Audio188969 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Implements an action to be performed after the track info is ready.
     * 
     * @param metadata Track metadata.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.showTrackInfoDialog(item, metadata);
    }
    
    /**
     * Implements an action in case track info is not available.
     * 
     * @param msg Text returned with the error.
     * @param errorCode Error code indicating reason for failure.
     */

    public final void onError(String msg, int errorCode) {
        // Only codes -3 and -1 keep msg, in lastBadHtml. Every error code leaves the UI unchanged.
        switch (errorCode) {
        case -3:
        case -1:
            /*
             * Keep the text returned with these errors.
             */
            activity.lastBadHtml = msg;
            //$FALL-THROUGH$
        default:
            break;
        }
        
    }
    
}

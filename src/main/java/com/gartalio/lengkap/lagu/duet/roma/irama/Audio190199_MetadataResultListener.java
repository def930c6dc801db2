/*
 * Passes a metadata fetch result for one AudioItem to the Audio190199 activity. Metadata goes to
 * showTrackInfo, and error codes -1 and -3 save the error text in lastErrorHtml.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio190199_MetadataResultListener
extends MetadataFetchTask.ResultCallback {
    final Audio190199 activity;
    final AudioItem item;

    Audio190199_MetadataResultListener(Audio190199 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    public final void onError(String error, int errorCode) {
        // Any other error code is ignored, and the activity is left unchanged.
        switch (errorCode) {
            case -1: 
            case -3: 
            {
                activity.lastErrorHtml = error;
                return;
            }
        }
    }

    @Override
    public final void onMetadata(TrackMetadata loadResult) {
        activity.showTrackInfo(item, loadResult);
    }
}

package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio190199_MetadataResultListener
extends MetadataFetchTask.ResultCallback {
    final /* synthetic */ Audio190199 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio190199_MetadataResultListener(Audio190199 outer, AudioItem audioItem) {
        this.this$0 = outer;
        this.val$item = audioItem;
    }


    public final void onError(String error, int result) {
        // Only results -1 and -3 store the error text on the outer object; other codes are
        // ignored.
        switch (result) {
            case -1: 
            case -3: 
            {
                this.this$0.lastErrorHtml = error;
                return;
            }
        }
    }

    @Override
    public final void onMetadata(TrackMetadata loadResult) {
        // The item captured at creation is passed along with the result.
        this.this$0.showTrackInfo(this.val$item, loadResult);
    }
}

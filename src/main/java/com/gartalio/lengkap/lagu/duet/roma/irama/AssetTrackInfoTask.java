package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a track shipped in the app's assets; closes the descriptor it is given. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;
    private Exception error;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** An asset the retriever cannot open goes to onError with the retriever's RuntimeException. */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            error = e;
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onTrackInfo(info);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}

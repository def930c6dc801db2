package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/** Reads the tags of a track given by URL, file URI or path. */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;
    private Exception error;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * A missing local file is a FileNotFoundException, a file the retriever cannot open its RuntimeException;
     * either goes to onError.
     */
    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (isHttp(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                String path = uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
                if (!new File(path).exists()) {
                    throw new FileNotFoundException(path);
                }
                retriever.setDataSource(path);
            }
            return TrackInfo.from(retriever);
        } catch (Exception e) {
            error = e;
            return null;
        } finally {
            TrackInfo.release(retriever);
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

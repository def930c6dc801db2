package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

/** A file's tags as MediaMetadataRetriever reads them; an absent tag is "". */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** The tags of the retriever's data source; the album artist stands in for a missing artist. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (TextUtils.isEmpty(artist)) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        return new TrackInfo(artist,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** Frees the retriever; release() declares IOException from API 29, which leaves nothing to do here. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released or never opened
        }
    }
}

/*
 * Handles a finished track-info lookup for one AudioItem by copying the result into the
 * Audio190199 activity and opening dialog 2. Title and description always come from the item.
 * Artist, album and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio190199_TrackInfoLoadedCallback
extends TrackInfoCallback {
    final Audio190199 activity;
    final AudioItem item;

    Audio190199_TrackInfoLoadedCallback(Audio190199 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the refresh action hidden before any field changes, as the other
        // track-info handlers also do.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Every field is assigned before refreshPlaylistView and showDialog(2), so the dialog
        // reflects this item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.refreshPlaylistView();
        activity.showDialog(2);
    }
}

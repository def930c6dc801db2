/*
 * Handles a track info result for one item. It closes dialog 3 and stops the refresh animation,
 * then fills the player's track info fields from the result, or with empty strings when the result
 * is null. It then refreshes the playlist view and opens dialog 2.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio188967_TrackInfoLoadedCallback extends TrackInfoCallback {
	final Audio188967 player;
	final AudioItem audioItem;

	Audio188967_TrackInfoLoadedCallback(Audio188967 player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 2 is shown only after every track info field is filled and showingTrackInfo is
		// set.
		player.removeDialog(3);
		player.stopRefreshAnimation();

		player.trackInfoTitle = audioItem.title;

		// A null result still opens the dialog, showing the item's title and description with
		// blank artist, album and year.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}

		// The shoutcast field is cleared even when a result arrives, since TrackInfo supplies no
		// value for it here.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = audioItem.description;

		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;

		player.refreshPlaylistView();

		player.showDialog(2);
	}
}

package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio188967$17 implements TrackInfoCallback {
	final Audio188967 player;
	final AudioItem audioItem;

	Audio188967$17(Audio188967 player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 2 is shown only after every track info field is filled and trackInfoLoaded is
		// set.
		player.removeDialog(3);
		Audio188967.stopRefreshAnimation(player);

		player.trackInfoTitle = audioItem.title;

		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoGenre = trackInfo.genre;
		} else {
			// A null trackInfo leaves these fields empty rather than holding values from the
			// previous track.
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoGenre = "";
		}

		// Always cleared, since the track info carries no comment here.
		player.trackInfoComment = "";
		player.trackInfoDescription = audioItem.description;

		Audio188967.refreshTrackInfo(player);
		player.trackInfoLoaded = true;

		Audio188967.refreshPlaylistView(player);

		player.showDialog(2);
	}
}

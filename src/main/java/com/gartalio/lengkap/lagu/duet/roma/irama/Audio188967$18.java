package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio188967$18 implements Runnable {
	final Audio188967 player;
	final AudioItem audioItem;

	Audio188967$18(Audio188967 player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Used when no track info is available. The title and description come from the item, and
		// the other fields are cleared.
		player.removeDialog(3);

		Audio188967.stopRefreshAnimation(player);
		Audio188967.refreshPlaylistView(player);

		player.trackInfoTitle = audioItem.title;

		// Cleared so that values from the previous track are not shown.
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoGenre = "";
		player.trackInfoComment = "";
		player.trackInfoDescription = audioItem.description;

		Audio188967.refreshTrackInfo(player);
		player.trackInfoLoaded = true;

		player.showDialog(2);
	}
}

/*
 * Opens the track info dialog for an item using only the item's own title and description. The
 * artist, album, year and shoutcast fields are blanked so nothing from a previously shown item
 * remains.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio188967_ShowTrackInfoRunnable implements Runnable {
	final Audio188967 player;
	final AudioItem audioItem;

	Audio188967_ShowTrackInfoRunnable(Audio188967 player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);

		player.stopRefreshAnimation();
		player.refreshPlaylistView();

		player.trackInfoTitle = audioItem.title;

		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = audioItem.description;

		// Each field and the scroll position are set before showDialog(2), which is the last step.
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;

		player.showDialog(2);
	}
}

/*
 * Connects a metadata fetch to one player and audio item. Fetched metadata goes to showTrackInfo
 * for that item.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

final class Audio188967_MetadataResultListener extends MetadataFetchTask.ResultCallback {
	final Audio188967 player;
	final AudioItem audioItem;

	Audio188967_MetadataResultListener(Audio188967 player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		player.showTrackInfo(audioItem, trackMetadata);
	}


	/**
	 * For error codes -1 and -3, the message is kept on the player as lastBadHtml; every other
	 * code is ignored.
	 */
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			player.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}

/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the player
 * as the toast's context.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.widget.Toast;

final class Audio188967_TrackInfoErrorRunnable implements Runnable {
	final Audio188967 player;

	Audio188967_TrackInfoErrorRunnable(Audio188967 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

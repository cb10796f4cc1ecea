/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the player
 * as the toast's Context.
 */
package com.mivorio.dev800077.app987176;

import android.widget.Toast;

final class Audioplayer_1597289062_32b1cb842f$19 implements Runnable {
	final Audioplayer_1597288746_386101ed0a player;

	Audioplayer_1597289062_32b1cb842f$19(Audioplayer_1597288746_386101ed0a player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Shows dialog 2 for one item using only its title and description, after removing dialog 3, with
 * the artist, album, year and Shoutcast fields blanked. Unlike the TrackInfo callback, this one
 * calls prepareTrackInfoDialog before the fields are set and updateTrackInfoFields after.
 */
package com.mivorio.dev800077.app987176;

final class Audioplayer_1597289062_32b1cb842f$18 implements Runnable {
	final Audioplayer_1597288746_386101ed0a player;
	final AudioItem item;

	Audioplayer_1597289062_32b1cb842f$18(Audioplayer_1597288746_386101ed0a player,
										 AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.resetTrackInfo();
		player.prepareTrackInfoDialog();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.updateTrackInfoFields();
		player.showingTrackInfo = true;
		// showingTrackInfo is set before dialog 2 opens.
		player.showDialog(2);
	}
}

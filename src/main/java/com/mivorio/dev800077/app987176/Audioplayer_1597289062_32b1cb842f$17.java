/*
 * Fills the player's track-info fields for one item from a TrackInfo result and shows dialog 2,
 * after removing dialog 3. resetTrackInfo runs first, and each field is then set explicitly, with
 * the Shoutcast field always blanked. updateTrackInfoFields and prepareTrackInfoDialog both run
 * after every field is assigned and before showDialog(2).
 */
package com.mivorio.dev800077.app987176;

final class Audioplayer_1597289062_32b1cb842f$17 implements TrackInfoCallback {
	final Audioplayer_1597288746_386101ed0a player;
	final AudioItem item;

	Audioplayer_1597289062_32b1cb842f$17(Audioplayer_1597288746_386101ed0a player,
										 AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		player.resetTrackInfo();
		player.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty rather than null. Title and
		// description always come from item.
		if (trackInfo != null)
		{
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.updateTrackInfoFields();
		player.showingTrackInfo = true;
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}

package com.mivorio.dev800077.app987176;

final class Audioplayer_1597289062_32b1cb842f$17 implements TrackInfoCallback {
	final Audioplayer_1597288746_386101ed0a player;
	final AudioItem val$a;

	Audioplayer_1597289062_32b1cb842f$17(Audioplayer_1597288746_386101ed0a audioplayer_1597289062_32b1cb842f,
										 AudioItem audioitem) {
		player = audioplayer_1597289062_32b1cb842f;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		player.removeDialog(3);
		player.resetTrackInfo();
		player.trackInfoTitle = val$a.title;
		// A null trackinfo leaves artist, album and year empty rather than null. Title and
		// description always come from val$a.
		if (trackinfo != null)
		{
			player.trackInfoArtist = trackinfo.artist;
			player.trackInfoAlbum = trackinfo.album;
			player.trackInfoYear = trackinfo.year;
		} else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = val$a.description;
		player.updateTrackInfoFields();
		player.showingTrackInfo = true;
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}

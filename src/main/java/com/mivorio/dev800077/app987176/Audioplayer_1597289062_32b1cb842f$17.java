package com.mivorio.dev800077.app987176;

final class Audioplayer_1597289062_32b1cb842f$17 implements TrackInfoCallback {
	final Audioplayer_1597289062_32b1cb842f player;
	final AudioItem val$a;

	Audioplayer_1597289062_32b1cb842f$17(Audioplayer_1597289062_32b1cb842f audioplayer_1597289062_32b1cb842f,
										 AudioItem audioitem) {
		player = audioplayer_1597289062_32b1cb842f;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		player.removeDialog(3);
		Audioplayer_1597289062_32b1cb842f.access$5300(player);
		player.infoTitle = val$a.title;
		// A null trackinfo leaves artist, album and genre empty rather than null. Title and
		// description always come from val$a.
		if (trackinfo != null)
		{
			player.infoArtist = trackinfo.artist;
			player.infoAlbum = trackinfo.album;
			player.infoGenre = trackinfo.genre;
		} else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoDescription = val$a.description;
		Audioplayer_1597289062_32b1cb842f.access$5100(player);
		player.trackInfoShown = true;
		Audioplayer_1597289062_32b1cb842f.access$5500(player);
		player.showDialog(2);
	}
}

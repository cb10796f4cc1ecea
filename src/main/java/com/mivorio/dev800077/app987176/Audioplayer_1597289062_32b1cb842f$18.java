package com.mivorio.dev800077.app987176;

final class Audioplayer_1597289062_32b1cb842f$18 implements Runnable {
	final Audioplayer_1597289062_32b1cb842f player;
	final AudioItem val$a;

	Audioplayer_1597289062_32b1cb842f$18(Audioplayer_1597289062_32b1cb842f audioplayer_1597289062_32b1cb842f,
										 AudioItem audioitem) {
		player = audioplayer_1597289062_32b1cb842f;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1597289062_32b1cb842f.access$5300(player);
		Audioplayer_1597289062_32b1cb842f.access$5500(player);
		player.infoTitle = val$a.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = val$a.description;
		Audioplayer_1597289062_32b1cb842f.access$5100(player);
		player.trackInfoShown = true;
		// trackInfoShown is set before dialog 2 opens.
		player.showDialog(2);
	}
}

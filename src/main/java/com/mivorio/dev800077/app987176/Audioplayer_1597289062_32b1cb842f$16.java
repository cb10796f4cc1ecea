package com.mivorio.dev800077.app987176;

/**
 * Callback for one load of val$a; the loaded result is passed on to showTrackInfo along with that
 * item.
 */
final class Audioplayer_1597289062_32b1cb842f$16 implements HtmlFetchTask.LoadCallback {
	final Audioplayer_1597288746_386101ed0a player;
	final AudioItem val$a;

	Audioplayer_1597289062_32b1cb842f$16(Audioplayer_1597288746_386101ed0a audioplayer_1597289062_32b1cb842f,
										 AudioItem audioitem) {
		player = audioplayer_1597289062_32b1cb842f;
		val$a = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult) {
		player.showTrackInfo(val$a, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the message; all other codes are dropped.
		if (i == -3 || i == -1)
			player.lastBadHtml = s;
	}
}

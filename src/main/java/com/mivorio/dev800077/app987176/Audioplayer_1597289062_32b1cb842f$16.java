package com.mivorio.dev800077.app987176;

/**
 * Callback for one item's load; the loaded result is passed on to showTrackInfo along with that
 * item.
 */
final class Audioplayer_1597289062_32b1cb842f$16 implements HtmlFetchTask.LoadCallback {
	final Audioplayer_1597288746_386101ed0a player;
	final AudioItem item;

	Audioplayer_1597289062_32b1cb842f$16(Audioplayer_1597288746_386101ed0a player,
										 AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 record the message; all other codes are dropped.
		if (errorCode == HtmlFetchTask.ERROR_NOT_STATUS_PAGE || errorCode == HtmlFetchTask.ERROR_NO_PAGE)
			player.lastBadHtml = html;
	}
}

/*
 * Callback passed to HtmlFetchTask for one AudioItem. On success it hands the LoadResult and that
 * item to the activity's showTrackInfo. On failure it only records the HTML, and only for two
 * error kinds.
 */
package com.mivorio.dev800077.app987176;

final class TrackLoadCallback implements HtmlFetchTask.LoadCallback {

	final Audioplayer_1597288746_386101ed0a activity;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_1597288746_386101ed0a activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store html on the activity. Other codes are ignored.
		if (errorCode == HtmlFetchTask.ERROR_NOT_STATUS_PAGE || errorCode == HtmlFetchTask.ERROR_NO_PAGE) {
			this.activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onLoaded(LoadResult result) {
		// The item stored at construction ties the result to the track it was fetched for.
		this.activity.showTrackInfo(this.item, result);
	}

}

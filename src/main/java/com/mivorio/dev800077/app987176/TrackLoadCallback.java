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
	public final void onError(String badResult, int errorCode) {
		// Only codes -3 and -1 store the bad result on the activity. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = badResult;
		}
	}

	@Override
	public final void onLoaded(LoadResult success) {
		this.activity.showTrackInfo(this.item, success);
	}

}

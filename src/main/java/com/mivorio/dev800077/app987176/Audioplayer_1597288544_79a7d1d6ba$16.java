/*
 * Callback for an HTML fetch on behalf of the owner for one audio item. A loaded result is passed
 * to showTrackInfo together with the item.
 */
package com.mivorio.dev800077.app987176;

final class Audioplayer_1597288544_79a7d1d6ba$16 implements HtmlFetchTask.LoadCallback
{
	final Audioplayer_1597288746_386101ed0a owner;
	
	final AudioItem audioItem;
	
	Audioplayer_1597288544_79a7d1d6ba$16(final Audioplayer_1597288746_386101ed0a owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(final LoadResult result)
	{
		owner.showTrackInfo(this.audioItem, result);
	}

	@Override
	public final void onError(final String html, final int httpErrorCode)
	{
		// Only these two error codes keep the HTML on the owner; any other error is ignored.
		if (httpErrorCode == HtmlFetchTask.ERROR_NOT_STATUS_PAGE || httpErrorCode == HtmlFetchTask.ERROR_NO_PAGE)
		{
			this.owner.lastBadHtml = html;
		}
	}
}

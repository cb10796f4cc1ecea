/*
 * Fills the owner's track-info fields from the audio item and an optional TrackInfo, then replaces
 * dialog 3 with the track-info dialog 2.
 */
package com.mivorio.dev800077.app987176;

final class Audioplayer_1597288544_79a7d1d6ba$17 implements TrackInfoCallback
{
	final Audioplayer_1597288746_386101ed0a owner;
	
	final AudioItem audioItem;
	
	Audioplayer_1597288544_79a7d1d6ba$17(final Audioplayer_1597288746_386101ed0a owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();

		this.owner.trackInfoTitle = this.audioItem.title;
		// With a null trackInfo, artist, album and year are cleared to empty strings rather than
		// keeping earlier values.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;

		// The fields are all assigned before the update and before the dialog is prepared and
		// shown, so the dialog shows the new values.
		this.owner.updateTrackInfoFields();
		this.owner.showingTrackInfo = true;

		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}

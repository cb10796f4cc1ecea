/*
 * On a track-info result, closes dialog 3, resets and fills the activity's fields, and shows
 * dialog 2. Title and description always come from the AudioItem, while artist, album and year
 * come from the result.
 */
package com.mivorio.dev800077.app987176;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audioplayer_1597288746_386101ed0a activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Audioplayer_1597288746_386101ed0a activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings instead of skipping the
		// dialog.
		if (result != null) {
			this.activity.trackInfoArtist = result.artist;
			this.activity.trackInfoAlbum = result.album;
			this.activity.trackInfoYear = result.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		
		this.activity.updateTrackInfoFields();
		// showingTrackInfo is set before prepareTrackInfoDialog runs, so the dialog is prepared with
		// the fields already filled.
		this.activity.showingTrackInfo = true;

		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}

}

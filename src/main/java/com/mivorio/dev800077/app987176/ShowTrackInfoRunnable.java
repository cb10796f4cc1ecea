/*
 * Fills the activity's track-info fields from an AudioItem's title and description only, blanks
 * artist, album, year and shoutcast, and then shows dialog 2 after closing dialog 3.
 */
package com.mivorio.dev800077.app987176;

final class ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1597288746_386101ed0a activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1597288746_386101ed0a activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.prepareTrackInfoDialog();

		this.activity.trackInfoTitle = this.item.title;

		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		
		this.activity.updateTrackInfoFields();
		// The flag is set after the fields are updated and before dialog 2 is shown.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}

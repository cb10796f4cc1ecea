/*
 * Shows the track-info dialog using only the item's title and description. Artist, album, year and
 * the shoutcast field are all blanked.
 */
package com.mivorio.dev800077.app987176;

final class Audioplayer_1597288544_79a7d1d6ba$18 implements Runnable
{
	final Audioplayer_1597288746_386101ed0a owner;
	
	final AudioItem audioItem;
	
	Audioplayer_1597288544_79a7d1d6ba$18(final Audioplayer_1597288746_386101ed0a owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		// Here the dialog is prepared before the fields are assigned, and updateTrackInfoFields
		// afterwards pushes the new values.
		this.owner.prepareTrackInfoDialog();

		this.owner.trackInfoTitle = this.audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		
		this.owner.updateTrackInfoFields();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}

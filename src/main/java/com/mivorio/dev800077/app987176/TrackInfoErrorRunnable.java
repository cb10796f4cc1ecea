/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package com.mivorio.dev800077.app987176;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1597288746_386101ed0a activity;

	TrackInfoErrorRunnable(Audioplayer_1597288746_386101ed0a activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

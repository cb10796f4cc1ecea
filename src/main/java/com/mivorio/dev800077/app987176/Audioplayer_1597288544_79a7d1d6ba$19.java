/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev800077.app987176;

import android.widget.Toast;

final class Audioplayer_1597288544_79a7d1d6ba$19 implements Runnable
{
	final Audioplayer_1597288746_386101ed0a owner;
	
	Audioplayer_1597288544_79a7d1d6ba$19(final Audioplayer_1597288746_386101ed0a owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

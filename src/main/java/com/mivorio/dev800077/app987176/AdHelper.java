/*
 * Holds static hooks for the screens' ad area. loadAd removes whatever views the given layout
 * holds and sets it to GONE so it takes no space, and refresh returns at once.
 */
package com.mivorio.dev800077.app987176;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: no ad is ever requested or
 * shown. The screens' ad area stays empty and hidden.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /** Leaves the ad area empty and hidden. */
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
        // A null layout is skipped, so a screen without an ad area can call this too.
        if (adLayout != null)
        {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh without an ad network. */
    public static void refresh()
    {
    }
}

/*
 * Static lookups that keep no state: getThemeId asks the package manager for the manifest entry of
 * an activity and falls back to the application info, and getAppName reads the manifest label
 * through the package manager.
 */
package com.mivorio.dev800077.app987176;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** App-wide facts read from the manifest. */
public final class AppConfig
{
    private AppConfig()
    {
    }

    /**
     * The theme resource the context runs under: an activity's own theme (or the application's
     * when it has none), otherwise the application's theme; 0 when none is set.
     */
    public static int getThemeId(Context context)
    {
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try
            {
                // getComponentName names this activity's manifest entry, and flag 0 asks for no
                // extra metadata. getThemeResource gives the application's theme when the activity
                // declares none.
                return activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Not in the manifest: fall back to the application's theme.
            }
        }
        // Reached by contexts that are not activities and after a failed lookup.
        return context.getApplicationInfo().theme;
    }

    /**
     * The application's label from the manifest. Every theme of this app shows the same name, so
     * themeId does not change the result.
     */
    public static String getAppName(Context context, int themeId)
    {
        ApplicationInfo info = context.getApplicationInfo();
        // loadLabel falls back to the package name when the manifest sets no label.
        return info.loadLabel(context.getPackageManager()).toString();
    }
}

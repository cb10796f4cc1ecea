/*
 * Looks up the player type saved under one preferences key and turns the stored name back into a
 * PlayerType constant, falling back to STREAM.
 */
package com.mivorio.dev800077.app987176;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
public final class PodcastPreferences
{
    /**
     * Package-private, so code in the same package can write the name that getPlayerType reads
     * back under the same key.
     */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /**
     * @return the stored player type, or {@link PlayerType#STREAM} when none (or an unknown name)
     * is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null)
        {
            // The stored name must match a constant's name() exactly, case included. So "stream"
            // does not match STREAM and falls through to the default, just like a name left from a
            // removed constant.
            for (PlayerType type : PlayerType.values())
            {
                if (type.name().equals(name))
                {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}

/*
 * Reads the player type, which is stored by enum name in the default shared preferences and
 * defaults to STREAM when unset.
 */
package com.dev.app.hamada.hilal;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}

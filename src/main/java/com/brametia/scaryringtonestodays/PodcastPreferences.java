package com.brametia.scaryringtonestodays;

import android.content.Context;

/**
 * The player preferences the screens read; the player type is stored by name and defaults to STREAM.
 */
public class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // This is the file name default shared preferences use, so a preference screen's stored
        // value is read here.
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name is not a PlayerType constant.
        return PlayerType.valueOf(name);
    }
}

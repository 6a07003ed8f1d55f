/*
 * Gives the screens a single place to read the player choice from; the context is accepted but not
 * read.
 */
package com.ralsavia;

import android.content.Context;

public class PodcastPreferences {

    /**
     * No setting offers another player, so this is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

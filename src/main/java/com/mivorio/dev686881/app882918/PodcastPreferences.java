package com.mivorio.dev686881.app882918;

import android.content.Context;

public class PodcastPreferences {
    /** STREAM, the app's only player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

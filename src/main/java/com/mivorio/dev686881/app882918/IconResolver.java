package com.mivorio.dev686881.app882918;

import android.content.Context;

/** The name the app goes by, the label of its launcher icon: the source in "listening to". */
public final class IconResolver {

    private IconResolver() {
    }

    /** The string resource of the app's label. */
    public static int getDefaultSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}

/*
 * Stand-in: there is no ad service here. The screens' ad calls reach this class, which loads no
 * ad and leaves the ad area as it is.
 */
package com.mivorio.dev686881.app882918;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the screen's ad area, which may be null. */
    public static void loadAd(Context context, LinearLayout adArea) {
    }

    /** Would restart the time between two ads when the screen comes back. */
    public static void resetAdTimer() {
    }
}

package com.taltavia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: the screens' ad layout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}

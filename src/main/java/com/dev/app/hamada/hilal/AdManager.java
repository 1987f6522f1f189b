package com.dev.app.hamada.hilal;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ad network, so no ad is ever shown and the ad
 * layout stays empty.
 */
public class AdManager {
    /** Would show an ad in adLayout; shows none. */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ads after the screen comes back; there are none. */
    public static void resume() {
    }
}

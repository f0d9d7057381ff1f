package com.renverix.Taylor.Swift;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is part of this build, so no ad is ever shown and
 * the content ad area stays empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    static void onActivityCreated() {
    }
}

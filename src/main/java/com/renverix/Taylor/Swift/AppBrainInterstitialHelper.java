/*
 * Declares an interstitial provider named "appbrain" whose checks for enabled, loaded, should-show
 * and rewarded all return false and whose reset does nothing; only its name and default priority
 * carry real values.
 */
package com.renverix.Taylor.Swift;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    public final String getProviderName() {
        // The provider's only distinct value.
        return "appbrain";
    }

    @Override
    protected final boolean isLoaded( Activity activity ) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean shouldShow( Activity activity ) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return AdConstants.DEFAULT_PRIORITY;
    }

    @Override
    protected final boolean isRewarded() {
        return false;
    }

    @Override
    protected final void reset() {
    }
}

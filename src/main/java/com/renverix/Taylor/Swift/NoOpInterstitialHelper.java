/*
 * Interstitial provider with no behaviour: it reports itself as not enabled, not loaded, not to be
 * shown and not rewarded, and keeps the default priority.
 */
package com.renverix.Taylor.Swift;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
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

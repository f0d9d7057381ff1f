package com.renverix.Taylor.Swift;

import android.app.Activity;

/**
 * Part of the ad service's stand-in (see AdHelper): the checks an interstitial ad provider
 * answers. No provider is linked into this build.
 */
public abstract class InterstitialHelperBase {

    public String getProviderName() {
        return "none";
    }

    protected abstract boolean isLoaded(Activity activity);

    protected abstract boolean isEnabled();

    protected abstract boolean shouldShow(Activity activity);

    protected abstract int getPriority();

    protected abstract boolean isRewarded();

    protected abstract void reset();
}

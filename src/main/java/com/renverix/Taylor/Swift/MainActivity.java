package com.renverix.Taylor.Swift;

/**
 * The launcher: the dashboard of the app's sections, with its action bar and ad area.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }
}

package com.renverix.Taylor.Swift;

import android.app.Activity;
import android.view.MenuItem;

final class MenuHelper {

    private MenuHelper() {
    }

    /**
     * Handles the options items every screen shares; returns false for the others.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}

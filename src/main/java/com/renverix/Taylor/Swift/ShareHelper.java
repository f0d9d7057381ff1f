package com.renverix.Taylor.Swift;

import android.app.Activity;
import android.content.Intent;

final class ShareHelper {

    private ShareHelper() {
    }

    /**
     * A chooser for a plain-text share of the app: its name and its store page.
     */
    static Intent createShareIntent(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text,
                activity.getString(R.string.app_name), activity.getPackageName()));
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}

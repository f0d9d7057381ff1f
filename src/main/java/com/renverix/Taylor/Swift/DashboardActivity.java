/*
 * Abstract base screen for dashboard activities; subclasses decide whether the title is hidden and
 * whether a content ad is shown. It adds an always-visible share action to the options menu and
 * finds the activity's position in the list of item class names. When destroyed, it releases its
 * header image.
 */
package com.renverix.Taylor.Swift;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    /**
     * Position of this activity's class in getItemClassNames, or -1 when it is not listed;
     * onCreate computes it once.
     */
    int classIndex = -1;

    private ImageView headerImage;

    protected abstract boolean shouldHideActionBar();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (null != inflater) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // The share item is added in code after the inflated menu and is always shown as an action
        // icon.
        MenuItem item = menu.add(Menu.NONE, R.id.share,
                Menu.NONE, R.string.options_menu_share);

        if (null != item) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the title is hidden; the action bar itself stays.
        if (shouldHideActionBar()) {
            ActionBar supportActionBar = getSupportActionBar();
            if (null != supportActionBar) {
                supportActionBar.setDisplayShowTitleEnabled(false);
            }
        }
        if (-1 == classIndex) {
            String[] items = getItemClassNames();
            int index = -1;
            String className = getClass().getName();
            // Each entry is compared as the package name plus a dot plus the entry. For example,
            // an entry "X" matches only a class whose full name is that package followed by ".X".
            String classNamePrefix = getPackageName() + ".";

            for (int i = 0, length = items.length; i < length; i++) {
                if (className.equals(classNamePrefix + items[i])) {
                    index = i;
                    break;
                }
            }

            classIndex = index;
        }

        if (shouldShowAds()) {
            AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
        }

        // Runs on every creation, whether or not an ad was shown.
        AdHelper.onActivityCreated();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected abstract boolean shouldShowAds();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the drawables so the view no longer holds images after the activity ends.
        if (null != headerImage) {
            headerImage.setImageDrawable(null);
            headerImage
                    .setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
                startActivity(ShareHelper.createShareIntent(this));
                result = true;
                break;
            default:
                // Other items go to MenuHelper first, and the default handling runs only if it
                // returns false.
                result = MenuHelper.handleOptionsItem(this, item)
                        || super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}

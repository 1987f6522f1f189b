package com.dev.app.hamada.hilal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, sets up the
 * action bar (title, Up to a parent screen) and tells the screen the toolbar's colour.
 * Analytics stand-in: the screens only give names for analytics here; nothing is sent.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Answers whether a screen has a parent it can go Up to. */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent classes is a screen of this app. style names the
         * navigation style the caller is built for ("material"); this app has only that one.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }

    /** Lays out the screen; called from onCreate, before the subclass looks its views up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** Class names of the screens this one may go Up to, nearest first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * The toolbar's colours: the background and the colour for text and icons on it, each -1 when
     * there is none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Called once the screen is up, for content that is loaded after it, such as an ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // No image lies behind the toolbar, so its swatch is its plain colour.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Shows resId as the screen's title in the toolbar. */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the options menu after the subclass has inflated its items into it. The base adds
     * no items of its own, whatever addBaseItems asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of the activity's parent classes that is an activity of this app, or null. */
    private static String findParent(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app; try the next one.
            }
        }
        return null;
    }
}

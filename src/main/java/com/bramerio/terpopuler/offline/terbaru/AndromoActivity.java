package com.bramerio.terpopuler.offline.terbaru;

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
 * The base of the screens: it sets their content and the theme's action bar, with an Up button
 * when a parent screen of this app is named.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclasses look up their views right after this returns.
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

    /** Sets the content view; the subclasses inflate their layout here. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getReachableParentIntent();
            if (parent != null) {
                startActivity(parent);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent for the first named parent that is an activity of this app, or null. */
    Intent getReachableParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            PackageManager packageManager = getPackageManager();
            for (String name : names) {
                ComponentName component = new ComponentName(this, name);
                try {
                    packageManager.getActivityInfo(component, 0);
                    return new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        return null;
    }

    public void onDelayedAdLoad() {
    }

    /** A swatch color of -1 means none. Nothing here calls it. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    static class ParentReachability {

        /** The theme name is not used. */
        boolean isReachable(AndromoActivity activity, String themeName) {
            return activity.getReachableParentIntent() != null;
        }
    }
}

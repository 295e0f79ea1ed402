package com.brametia.scaryringtonestodays;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the screens: sets the screen's layout, title and Up navigation to the start screen,
 * and declares the hooks each screen fills in.
 */
public abstract class AndromoActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look up their views right after super.onCreate.
        setContentView();
        // getActionBar returns null under a theme without an action bar, so Up is only set up when
        // one exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The class names of the screens the start screen lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Toolbar colours; -1 means no swatch colour. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Called when a delayed ad may be loaded; the screens load theirs after this. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens call this last from onCreateOptionsMenu; hideAds adds no items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAds) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Final so that screens override onRetainCustomNonConfigurationInstance instead; its null
     * default retains nothing.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Called just before a configuration change recreates the screen. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leads to the start screen only when the start screen lists this screen; any other
        // item, or Up on an unlisted screen, falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The start screen, which lists the screens, is the parent of each.
            Intent intent = new Intent(this, Activity000.class);
            // With CLEAR_TOP and SINGLE_TOP an existing start screen is brought forward and the
            // screens above it are closed, instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Ends this screen so Back does not return to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent, the start screen, is reachable: it is when the start screen
     * lists the screen. Every screen asks for the "material" style, the only one there is.
     */
    public static class ParentChecker
    {
        /**
         * style is not consulted; the answer depends only on whether getParentClassNamesArray
         * holds this screen's full class name.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}

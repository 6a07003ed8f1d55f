/*
 * Gives every screen the same start-up sequence. onCreate first points NetworkChecker at the
 * application context, then has the subclass build its layout, and only then looks up the toolbar,
 * so the layout must already exist by that point. Up-navigation rests on getParentClass alone:
 * onCreate asks it whether to show the arrow, and onOptionsItemSelected asks it again where to go.
 * onPostCreate passes colours only to screens that ended up with an action bar.
 */
package com.ralsavia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays out the screen through setContentView(), makes the
 * layout's toolbar the action bar and offers up-navigation to the parent screen named by
 * getParentClassNamesArray(). Once the screen has built its views, the toolbar's colours are
 * reported through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app theme is of the given family (its name contains it), which is where the
     * toolbar offers up-navigation.
     */
    public static class ParentChecker {
        /**
         * A theme id of 0 means the application declares no theme, so the result is false before
         * any resource lookup. Because the entry name is lower-cased, themeFamily matches only
         * when it is given in lower case: an entry "AppTheme.Dark" becomes "apptheme.dark", which
         * contains "dark" but never "Dark".
         */
        public boolean isReachable(Context context, String themeFamily) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(themeFamily);
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /**
     * Returning false makes getParentClass yield null, which hides the up arrow and sends the home
     * item to the platform's handling.
     */
    protected abstract boolean isParentReachable();

    /**
     * Called from onCreate before the toolbar lookup, so the toolbar is used only if R.id.toolbar
     * is in the layout set here.
     */
    protected abstract void setContentView();

    /**
     * -1 for a colour means none; toolbarColor tints the player background, titleTextColor the
     * controls.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so that anything run while the layout is built can already use
        // it, such as AudioCacheMap.getDirectory. The application context outlives this screen.
        NetworkChecker.context = getApplicationContext();
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the subclass disables the toolbar or the layout has none, setSupportActionBar is
        // never called. That is why setToolbarTitle and onPostCreate check the action bar for
        // null.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // The arrow appears exactly when a parent class could be loaded, which is the same
            // test onOptionsItemSelected applies when home is pressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(getParentClass() != null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Screens without an action bar never receive onToolbarSwatchReady.
        if (getSupportActionBar() != null) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                    ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this,
                            ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme))));
        }
    }

    /**
     * The first class of getParentClassNamesArray() that is another screen of this app, or null when
     * up-navigation is not offered.
     */
    private Class<?> getParentClass() {
        if (!isParentReachable()) {
            return null;
        }
        // Names are tried in array order, and the first one that loads wins. An entry naming this
        // screen's own class is skipped, so a screen never navigates up to itself: from A, the
        // array {A, B} yields B.
        for (String name : getParentClassNamesArray()) {
            if (!name.equals(getClass().getName())) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
        }
        return null;
    }

    /**
     * Without an action bar, the title goes to the activity itself.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The screens return through here after inflating their own menu; the base adds no items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Looked up again on every selection rather than stored, so the answer follows the
        // subclass's current isParentReachable.
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP closes any screens above an existing instance of the parent instead of
            // stacking a new copy, and finish() removes this screen as well.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        // Every other item, including home when there is no parent, gets the platform's handling.
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Gives the player screens a common lifecycle. onCreate installs the layout and toolbar and
 * resolves the Up target by reflection, and onPostCreate reports the toolbar colour to the
 * subclass. A main-thread Handler runs a one-time delayed callback after a resume that lasts long
 * enough. parentClass links onCreate to onOptionsItemSelected, and adLoadDone links the Runnable
 * to onResume. Subclasses supply the layout and flags through the abstract methods, which onCreate
 * calls before the action bar is set up.
 */
package com.mivorio.dev800077.app987176;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the player screens. onCreate lets the subclass set its layout through
 * {@link #setContentView()}, then makes the layout's toolbar (R.id.toolbar) the action bar when
 * {@link #isToolbarEnabled()}. Up is shown when {@link #isParentReachable()} and
 * {@link #getParentClassNamesArray()} names an activity class; pressing it starts that activity.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Delay between onResume and {@link #onDelayedAdLoad()}. */
    private static final long AD_LOAD_DELAY_MS = 500;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread, so the Runnable runs on the UI thread.
     */
    private final Handler delayHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // Set before the callback so that a later resume does not post it again;
            // onDelayedAdLoad runs once per activity instance.
            adLoadDone = true;
            onDelayedAdLoad();
        }
    };
    private boolean adLoadDone;

    /** The activity that Up starts, or null when Up is not shown. */
    private Class<?> parentClass;

    /**
     * Tells whether an activity runs under the named theme (the theme's resource entry name).
     */
    public static class ThemeChecker {

        public boolean matches(Activity activity, String themeName) {
            int themeId = AppConfig.getThemeId(activity);
            // A theme id of 0 is taken as no theme and answers false.
            if (themeId == 0 || themeName == null) {
                return false;
            }
            try {
                // getResourceEntryName gives the bare name without package or type, and themeName
                // is compared against that. An id that is not a resource answers false.
                return themeName.equals(activity.getResources().getResourceEntryName(themeId));
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar below.
        setContentView();

        if (isToolbarEnabled()) {
            View view = findViewById(R.id.toolbar);
            if (view instanceof Toolbar) {
                setSupportActionBar((Toolbar) view);
            }
        }
        if (isParentReachable()) {
            parentClass = findParentClass();
        }
        ActionBar actionBar = getSupportActionBar();
        // Up is shown only when an action bar exists and a parent activity class was found.
        // Otherwise parentClass stays null, which also turns off the Up handling in
        // onOptionsItemSelected.
        if (actionBar != null && parentClass != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar colour is known once the subclass's onCreate has run: it is the toolbar's plain
     * background colour, and the accent is the colour that reads on it (-1 for both when there is
     * no such colour).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = -1;
        int accentColor = -1;
        // Runs after the subclass's onCreate, so any background it set on the toolbar is seen.
        // Only a plain ColorDrawable yields a colour; gradients or images leave -1.
        View toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
                accentColor = ThemeUtils.getContrastColor(color);
            }
        }
        onToolbarSwatchReady(color, accentColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the callback has run, later resumes post nothing. Before that, each resume posts it
        // again, because onPause removed any pending one.
        if (!adLoadDone) {
            delayHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onPause() {
        // A pending ad load waits for the next resume.
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && parentClass != null) {
            Intent intent = new Intent(this, parentClass);
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and removes the
            // activities above it, instead of stacking a new copy. finish then removes this screen
            // as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the subclass's onCreateOptionsMenu(Menu), which has already inflated its items.
     *
     * @param hideMenu  true keeps the menu from being shown
     * @return whether the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // hideMenu is applied after the superclass answers, so true always hides the menu, while
        // false leaves the superclass's answer in place.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /** Sets the title shown in the action bar. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The first of {@link #getParentClassNamesArray()} that names an activity class, or null. */
    private Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null || name.length() == 0) {
                continue;
            }
            try {
                // Class.forName loads and initialises the named class. A class that is not an
                // Activity is passed over, so the Intent always targets an activity.
                Class<?> c = Class.forName(name);
                if (Activity.class.isAssignableFrom(c)) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // Not in this app; try the next name.
            }
        }
        return null;
    }

    /** Sets the layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Whether the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether Up may lead to the parent screen. */
    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the parent screen, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** Screen type for analytics (no analytics in this build reads it). */
    protected abstract String getActivityTypeForAnalytics();

    /** Screen title for analytics (no analytics in this build reads it). */
    protected abstract String getActivityTitleForAnalytics();

    /** Whether the screen colours its window itself (declared for the screens; unused here). */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether this is a detail screen (declared for the screens; unused here). */
    protected abstract boolean isDetailActivity();

    /**
     * Called once after onCreate with the toolbar colour and a colour that reads on it; -1 when
     * there is none.
     */
    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    /** Called once, a little after the screen first resumes. */
    public void onDelayedAdLoad() {
    }
}

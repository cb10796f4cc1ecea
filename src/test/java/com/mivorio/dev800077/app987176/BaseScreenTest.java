/*
 * Tests the screen behaviour shared through MivorioActivity, using the two concrete screens and
 * two subclasses that override its hooks. SwatchScreen records each colour pair handed to
 * onToolbarSwatchReady before passing it on, so the toolbar test can compare the pair with the
 * toolbar, title and control colours. ChildScreen makes Up depend on the theme check and supplies
 * parent names of which only the last is a screen, so the started Up intent must name that one.
 * The remaining tests cover the ad layout that empties itself once after the first resume, the
 * list dropping its adapter on detach, and the decode format Glide takes from the module.
 */
package com.mivorio.dev800077.app987176;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MivorioActivity (toolbar, swatch, menu, Up, delayed ad), the track list view and Glide's module. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {
    private final AppHost host = new AppHost();

    /** Screen A, recording the swatch that the base screen hands over. */
    public static class SwatchScreen extends Audioplayer_1597287614_a026abd672 {
        /**
         * One entry per call to the hook; the toolbar test expects exactly one after setup and a
         * settle.
         */
        final List<int[]> swatches = new ArrayList<>();

        @Override
        protected void onToolbarSwatchReady(int color, int accentColor) {
            swatches.add(new int[] {color, accentColor});
            // Calling super keeps the base screen's tinting, so the colours asserted later are
            // still applied.
            super.onToolbarSwatchReady(color, accentColor);
        }
    }

    /** Screen A under a theme check its theme passes, with parent names of which only B is a screen. */
    public static class ChildScreen extends Audioplayer_1597287614_a026abd672 {
        @Override
        protected boolean isParentReachable() {
            // Up now depends only on ThemeChecker matching AppTheme, which the Up test shows the
            // screen's theme does.
            return new ThemeChecker().matches(this, "AppTheme");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The list holds an empty name, a class that does not exist, a class that exists but
            // is not an activity, and Audioplayer_1597288746_386101ed0a, which is the one Up must
            // start.
            return new String[] {"", "no.such.Screen", String.class.getName(),
                    Audioplayer_1597288746_386101ed0a.class.getName()};
        }
    }

    @Test
    public void toolbarShowsTitleAndMenuAndItsColoursTintTheControls() throws Exception {
        SwatchScreen screen = Robolectric.buildActivity(SwatchScreen.class).setup().visible().get();
        host.settle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audioplayer_1597287614_a026abd672_activity_title),
                toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.stop));
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode).isVisible());

        // The toolbar's own background colour is the reference value; the swatch and the tinted
        // views are all compared with it.
        int primary = ((ColorDrawable) toolbar.getBackground()).getColor();
        assertEquals(1, screen.swatches.size());
        assertEquals(primary, screen.swatches.get(0)[0]);
        int accent = screen.swatches.get(0)[1];
        // The second swatch value is derived from the first by ThemeUtils.getContrastColor, and
        // the track title text takes that contrast colour.
        assertEquals(ThemeUtils.getContrastColor(primary), accent);
        assertEquals(accent, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        // The control bar takes the primary colour, not the contrast one.
        assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void upIsShownOnlyWhereThemeAndParentNamesAllowAndStartsTheParent() throws Exception {
        Audioplayer_1597287614_a026abd672 plain =
                Robolectric.buildActivity(Audioplayer_1597287614_a026abd672.class).setup().get();
        // The plain screen's theme passes the AppTheme check, yet it neither shows Up nor consumes
        // the home item; only ChildScreen's overrides turn Up on.
        assertEquals(0, plain.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(new MivorioActivity.ThemeChecker().matches(plain, "material"));
        assertTrue(new MivorioActivity.ThemeChecker().matches(plain, "AppTheme"));
        // false means the home item was not handled here.
        assertFalse(plain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        ChildScreen child = Robolectric.buildActivity(ChildScreen.class).setup().get();
        assertTrue((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(child.onOptionsItemSelected(home));
        // getNextStartedActivity returns the Up intent the screen started, so its target and flags
        // can be checked.
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Audioplayer_1597288746_386101ed0a.class.getName(), up.getComponent().getClassName());
        // With FLAG_ACTIVITY_CLEAR_TOP, a running instance of the parent is brought back and the
        // screens above it are closed, and the child also finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }

    @Test
    public void delayedAdHookRunsOnceAfterTheFirstResume() throws Exception {
        ActivityController<Audioplayer_1597288746_386101ed0a> controller =
                Robolectric.buildActivity(Audioplayer_1597288746_386101ed0a.class).setup();
        LinearLayout ad = controller.get().findViewById(R.id.contentAdLayout);
        // A child view and VISIBLE are set by hand so that any later hiding or emptying can only
        // come from the delayed hook.
        ad.addView(new View(ad.getContext()));
        ad.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 100 ms in, the hook has not yet run.
        assertEquals(View.VISIBLE, ad.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // By 600 ms the hook has hidden the layout and removed its children.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());

        // A second resume must not schedule the hook again: even after two seconds the layout
        // stays as set.
        controller.pause().resume();
        ad.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void trackListDropsItsAdapterWhenItLeavesTheWindow() throws Exception {
        Audioplayer_1597288746_386101ed0a screen =
                Robolectric.buildActivity(Audioplayer_1597288746_386101ed0a.class).setup().visible().get();
        host.settle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Removing the list from its parent detaches it from the window, and DetachingRecyclerView
        // then clears its adapter.
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection; Glide.get builds the
        // singleton, which applies the module declared in the manifest.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(host.app)));
    }
}

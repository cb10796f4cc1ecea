/*
 * Checks how ColumnGridLayoutManager, created with two columns, picks its span count from the list
 * width once the list is laid out. attach sets a FrameLayout as the content of a visible activity
 * and adds the list at the given width. It then runs the main looper for 100 ms so layout happens,
 * and returns the span count. reattach removes the list first, so each new width arrives through a
 * fresh attach, while the manager remembers the count it chose before.
 */
package com.mivorio.dev800077.app987176;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** At mdpi with sw600dp the column-width setting is on and is 600 px: 2 given columns aim at 300 px each. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h800dp-mdpi")
public class ColumnGridLayoutManagerTest {
    private final FrameLayout root = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().visible().get());
    private final RecyclerView list = new RecyclerView(root.getContext());
    private final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(root.getContext(), 2);

    private int attach(int width) {
        ((Activity) root.getContext()).setContentView(root);
        // On the first attach the list has no width yet and is sized only by the layout params;
        // after that it is also laid out directly at the new width.
        if (list.getWidth() != 0) {
            list.layout(0, 0, width, 100);
        }
        list.setLayoutParams(new FrameLayout.LayoutParams(width, 100));
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return grid.getSpanCount();
    }

    private int reattach(int width) {
        root.removeView(list);
        return attach(width);
    }

    @Test
    public void columnCountFollowsTheListWidthOnceItIsLaidOut() {
        list.setLayoutManager(grid);
        // 1080 / 4 = 270 px is the width closest to 300 (3 give 360, 5 give 216).
        assertEquals(4, attach(1080));
    }

    @Test
    public void countIsTheClosestToTheSettingNeverDropsAndStaysAtTheSameWidth() {
        list.setLayoutManager(grid);
        assertEquals(4, attach(1080));
        // Reattaching at the same 1080 px keeps 4.
        assertEquals(4, reattach(1080));
        // 600 px alone would give 2 columns of 300, but the count keeps the last one.
        assertEquals(4, reattach(600));
        // 2400 / 8 = 300 px, exactly the target width.
        assertEquals(8, reattach(2400));
        // At most eight columns more than the last count are tried.
        assertEquals(16, reattach(20000));
    }

    @Test
    @Config(qualifiers = "w1200dp-h500dp-mdpi")
    public void narrowScreensKeepTheGivenCount() {
        // At h500dp the smallest width is 500dp, under sw600dp, so the column-width setting is off
        // and the two given columns stay.
        list.setLayoutManager(grid);
        assertEquals(2, attach(1080));
    }
}

/*
 * Opens each player screen with a fresh AppHost and lets it settle. It then checks that the music
 * controls exist and that the list rows show the titles from the screen's string-array resource.
 */
package com.mivorio.dev800077.app987176;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final AppHost host = new AppHost();

    private RecyclerView open(Class<? extends MivorioActivity> screen) throws Exception {
        // setup() drives the activity through its start-up lifecycle; settling afterwards lets the
        // binds and background loads it starts finish before views are read.
        MivorioActivity activity = Robolectric.buildActivity(screen).setup().visible().get();
        host.settle();
        assertNotNull(activity.findViewById(R.id.music_controls));
        return activity.findViewById(R.id.recycler);
    }

    private static String rowTitle(RecyclerView list, int row) {
        // The list is measured and laid out by hand so that row holders exist;
        // findViewHolderForAdapterPosition returns null for rows that were not laid out, and the
        // cast line would then throw.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.title))
                .getText().toString();
    }

    @Test
    public void eachScreenOpensWithItsTracksAndControls() throws Exception {
        RecyclerView a = open(Audioplayer_1597287614_a026abd672.class);
        String[] aTitles = host.app.getResources().getStringArray(R.array.Audioplayer_1597287614_a026abd672_track_titles);
        assertEquals(aTitles[0], rowTitle(a, 0));

        RecyclerView b = open(Audioplayer_1597288746_386101ed0a.class);
        String[] bTitles = host.app.getResources().getStringArray(R.array.Audioplayer_1597288746_386101ed0a_track_titles);
        // For the second screen, the test also checks that there is one row per title.
        assertEquals(bTitles.length, b.getAdapter().getItemCount());
        assertEquals(bTitles[0], rowTitle(b, 0));
    }
}

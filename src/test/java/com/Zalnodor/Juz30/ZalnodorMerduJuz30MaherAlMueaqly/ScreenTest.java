/*
 * Checks Audio616179 as first shown and its go-to-current-track menu item. Each test binds real
 * AudioService and AudioCacheService instances through TestHost before building the screen. The
 * list must be measured and laid out before it has any row views. The second test also delivers
 * started intents so that clicking a row makes it the playing track.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void startListsEveryTrackInOrderWithAnIdlePlayerBar() {
        TestHost host = new TestHost();
        host.bind(AudioService.class, "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.audio.action.START");
        host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        Audio616179 activity = Robolectric.buildActivity(Audio616179.class).setup().get();

        String[] titles = activity.getResources().getStringArray(R.array.Audio616179_track_titles);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Without measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < titles.length; i++) {
            // This needs every row to fit within the 1920 px list.
            TextView title = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void gotoCurrentTrackBringsThePlayingRowIntoViewOrSaysThereIsNone() {
        // Robolectric's MediaPlayer needs media info for each data source; here each one lasts 65
        // 000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        TestHost host = new TestHost();
        host.bind(AudioService.class, AudioService.ACTION_START);
        host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        // With this extra the screen has no current track yet, which the first toast check needs.
        Intent noAutoplay = new Intent().putExtra("fromNotification", true);
        Audio616179 activity = Robolectric.buildActivity(Audio616179.class, noAutoplay).setup().get();
        host.runStartedServices();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Clicking row 4 and then delivering the intents it started makes row 4 the current track.
        activity.onTrackClicked(4);
        host.runStartedServices();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolled to the top of a 200 px list, row 4 has no view holder; after goto_current_track
        // and a new layout it has one.
        list.scrollToPosition(0);
        layOut(list);
        assertNull(list.findViewHolderForAdapterPosition(4));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        layOut(list);
        assertNotNull(list.findViewHolderForAdapterPosition(4));
        // Only the earlier "no current track" toast was shown; finding the row adds no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** A list only tall enough for a row or two. */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
    }
}

package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/** "Download and play" and "delete downloaded file" from Audio616179's row menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyAndDeleteRemovesIt() throws Exception {
        server = StubServer.start(18765);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        TestHost host = new TestHost();
        AudioService player = host.bind(AudioService.class, AudioService.ACTION_START);
        AudioCacheService cache = host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        Audio616179 activity = Robolectric.buildActivity(Audio616179.class).setup().get();
        host.runStartedServices();
        String uri = "http://127.0.0.1:18765/audio/080-abasa.mp3";

        activity.onContextItemSelected(rowItem(11, 2));
        for (long end = System.currentTimeMillis() + 15000; !(player.isPlaying() && player.getPlaylist().isCurrentIndex(2)); Thread.sleep(20)) {
            assertTrue("not played", System.currentTimeMillis() < end);
            host.runStartedServices();
        }
        assertTrue("played from the cache, not the URL", !player.isStreaming());
        assertTrue(cache.isCached(uri));
        assertTrue(AudioCacheMap.cachedFile(activity, uri).length() > 0);
        assertEquals(activity.getString(R.string.status_playing), rowStatus(activity, 2));

        activity.onContextItemSelected(rowItem(17, 2));
        host.runStartedServices();
        assertEquals(activity.getString(R.string.status_downloaded), rowStatus(activity, 2));
        activity.onContextItemSelected(rowItem(19, 2));
        for (long end = System.currentTimeMillis() + 15000; cache.isCached(uri); Thread.sleep(20)) {
            assertTrue("not deleted", System.currentTimeMillis() < end);
            host.runStartedServices();
        }
        assertEquals(null, AudioCacheMap.cachedFile(activity, uri));
    }

    private static RoboMenuItem rowItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static String rowStatus(Audio616179 activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_status)).getText().toString();
    }
}

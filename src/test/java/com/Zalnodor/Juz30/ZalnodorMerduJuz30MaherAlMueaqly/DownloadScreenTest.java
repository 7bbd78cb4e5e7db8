/*
 * Drives Audio616179 through row context items against a local StubServer and checks playback, the
 * download cache and each row's status text. Each test calls startApp, which replaces the host and
 * rebinds both services, so player and cache refer to the newest start. The second and third tests
 * use a later start to stand for a new process. After each action the tests call
 * host.runStartedServices or host.runUntil before asserting on service or row state.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio616179's row menu downloads and deletes, and its rows' cache state across processes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    private StubServer server;
    private TestHost host;
    /**
     * Both this and cache are reassigned by every startApp call, so they belong to the latest
     * start.
     */
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(18765);
        // Every media source reports a 65000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyAndDeleteRemovesIt() throws Exception {
        Audio616179 activity = startApp();
        host.runStartedServices();
        String uri = "http://127.0.0.1:18765/audio/080-abasa.mp3";

        // Group 11 on row 2; the assertions below require it to both cache the row's file and play
        // index 2 from that copy.
        activity.onContextItemSelected(rowItem(11, 2));
        host.runUntil("not played", () -> player.isPlaying() && player.getPlaylist().isCurrentIndex(2));
        assertTrue("played from the cache, not the URL", !player.isStreaming());
        assertTrue(cache.isCached(uri));
        // The cached copy must exist on disk with at least one byte.
        assertTrue(AudioCacheMap.cachedFile(activity, uri).length() > 0);
        assertEquals(activity.getString(R.string.status_playing), rowStatus(activity, 2));

        // After group 17 on the playing row, the row must show the downloaded status instead of
        // playing.
        activity.onContextItemSelected(rowItem(17, 2));
        host.runStartedServices();
        assertEquals(activity.getString(R.string.status_downloaded), rowStatus(activity, 2));
        // Group 19 must drop the cached copy; once isCached is false, cachedFile returns null for
        // the URI.
        activity.onContextItemSelected(rowItem(19, 2));
        host.runUntil("not deleted", () -> !cache.isCached(uri));
        assertEquals(null, AudioCacheMap.cachedFile(activity, uri));
    }

    @Test
    public void downloadedRowShowsDownloadedByItselfInANewProcess() throws Exception {
        String uri = "http://127.0.0.1:18765/audio/080-abasa.mp3";
        Audio616179 activity = startApp();
        host.runStartedServices();
        activity.onContextItemSelected(rowItem(12, 2));
        // Waits for both the cache entry and the saved audio_cache.dat file, so the restart below
        // has a saved map to load.
        host.runUntil("not downloaded", () -> cache.isCached(uri) && activity.getFileStreamPath("audio_cache.dat").isFile());

        // startApp replaces host, player and cache, so the checks below run against the services
        // of the new start.
        Audio616179 restarted = startApp();
        // the rows are drawn before the saved map is loaded
        assertEquals("", rowStatus(restarted, 2));
        // The row must redraw to the downloaded status with no further action from the test.
        host.runUntil("row not redrawn", () -> restarted.getString(R.string.status_downloaded).equals(rowStatus(restarted, 2)));
    }

    @Test
    public void mergedRecordWhoseFileIsGoneIsNotTakenAsDownloaded() throws Exception {
        String uri = "http://127.0.0.1:18765/audio/081-at-takwir.mp3";
        // Writes a record that claims the URI is downloaded as gone.mp3, a file the test never
        // creates, into Audio616179_cache.dat before the app starts.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName(uri, "gone.mp3");
        old.setDownloaded(uri, true);
        old.write(RuntimeEnvironment.getApplication().getFileStreamPath("Audio616179_cache.dat"));
        Audio616179 activity = startApp();
        // The URI must be known to the cache yet not count as cached, since its file does not
        // exist.
        host.runUntil("taken as downloaded", () -> cache.isTracked(uri) && !cache.isCached(uri));
        assertEquals("", rowStatus(activity, 3));
    }

    /** Starts the app as in a new process: its services and Audio616179. */
    private Audio616179 startApp() {
        host = new TestHost();
        player = host.bind(AudioService.class, AudioService.ACTION_START);
        cache = host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        return Robolectric.buildActivity(Audio616179.class).setup().get();
    }

    /**
     * The row position is the item id and the group is set separately, the two values
     * onContextItemSelected reads.
     */
    private static RoboMenuItem rowItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static String rowStatus(Audio616179 activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Laying the list out at 1080 by 1920 gets its rows bound;
        // findViewHolderForAdapterPosition returns null for a row outside this area, and the next
        // line would then throw NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_status)).getText().toString();
    }
}

/*
 * Robolectric tests for the "Track info" dialog that Audio616179 opens from a row's context menu.
 * Each dialog test binds the two services through TestHost, sets up the activity and fires a menu
 * item whose group is 6 and whose id is the row. It then runs the main looper until a showing
 * dialog has a title view. The live-stream test first starts StubServer and holds one listener
 * socket open, so the status page reports one listener; tearDown closes both. ShoutcastTask.parse
 * is also checked directly on malformed status pages.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Track info (issue 5): the metadata tasks behind a row's "Track info" on Audio616179. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row whose info reads the live stream's status page; row 0 is the one the asset test pairs
     * with 078-an-naba.mp3.
     */
    private static final int LIVE_ROW = 4;
    private static final int ASSET_ROW = 0;

    private StubServer server;
    /**
     * Kept open while the dialog loads so the server counts it as a current listener; either field
     * stays null in tests that never set it.
     */
    private Socket player;

    @After
    public void tearDown() throws Exception {
        if (player != null) player.close();
        if (server != null) server.stop();
    }

    @Test
    public void liveStreamDialogShowsTheServersFigures() throws Exception {
        // Same port that listen() dials.
        server = StubServer.start(18765);
        // Connecting before the dialog opens makes the status read, for example,
        // "1,1,1,32,1,128,An-Naba' (78)": current 1, peak 1, unique 1.
        player = listen();
        Dialog dialog = trackInfo(LIVE_ROW);
        String title = text(dialog, R.id.title_text);
        // Compared with songTitle() at assertion time, because the rotation moves to the next
        // title every minute since the server started.
        assertTrue(title, title.startsWith("Juz 30 live recitation") && title.endsWith(server.songTitle()));
        String figures = text(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.contains("Stream is online"));
        assertTrue(figures, figures.contains("Listeners: 1 (1 unique)"));
        assertTrue(figures, figures.contains("Peak listeners: 1"));
        assertTrue(figures, figures.contains("Max listeners: " + StubServer.MAX_LISTENERS));
        assertTrue(figures, figures.contains("Bitrate: " + StubServer.BITRATE + " kbps"));
    }

    @Test
    public void unreadableStatusPageStillEndsInTheDialog() throws Exception {
        // With nothing listening, the status fetch fails, so only the plain stream name and
        // description appear and the figures view is hidden.
        Dialog dialog = trackInfo(LIVE_ROW); // no server on the port
        assertEquals("Juz 30 live recitation", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Live stream of Juz 30 recitations", text(dialog, R.id.description_text));
    }

    @Test
    public void assetDialogShowsTitleAndDescriptionOnly() throws Exception {
        // Must run before trackInfo so the metadata is registered under the key the retriever will
        // look up.
        String key = tagAsset("Audio616179/078-an-naba.mp3");
        // An artist is available, yet the asset dialog is still expected to hide every artist,
        // album, year and status view.
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Al Mueaqly");
        Dialog dialog = trackInfo(ASSET_ROW);
        assertEquals("An-Naba' (78)", text(dialog, R.id.title_text));
        assertEquals("Surah An-Naba', 40 ayat", text(dialog, R.id.description_text));
        for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void malformedStatusPagesAreRejected() {
        // Wrong shapes: four fields instead of seven, a non-number in the peak field, and a reply
        // with no status body.
        assertEquals(null, ShoutcastTask.parse("<html><body>1,1,1,32</body></html>"));
        assertEquals(null, ShoutcastTask.parse("<html><body>1,1,x,32,1,128,Song</body></html>"));
        assertEquals(null, ShoutcastTask.parse("ICY 200 OK"));
    }

    /** Keys the retriever's metadata for an asset by its place in the package; returns the key. */
    private static String tagAsset(String path) throws Exception {
        // Makes a file-descriptor data source's key depend only on its offset, so the key can be
        // built here without the app's descriptor.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // Opened only to learn where the asset starts inside the package; the offset is still read
        // after closing.
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        descriptor.close();
        return "asset@" + descriptor.getStartOffset();
    }

    /** A player on the live stream, as the server counts listeners. */
    private static Socket listen() throws Exception {
        Socket socket = new Socket("127.0.0.1", 18765);
        socket.getOutputStream().write("GET /live HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("US-ASCII"));
        InputStream in = socket.getInputStream();
        // Blocks until the server answers, so its listener count has already gone up before the
        // dialog is opened.
        in.read(new byte[512]);
        return socket;
    }

    /** Opens a row's "Track info" (context menu group 6) and waits for the info dialog (2). */
    private static Dialog trackInfo(int row) throws Exception {
        TestHost host = new TestHost();
        host.bind(AudioService.class, AudioService.ACTION_START);
        host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        Audio616179 activity = Robolectric.buildActivity(Audio616179.class).setup().get();
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 routes the item to track info, and the item id carries the row.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // Requiring the title view keeps a different dialog from ending the wait.
                return latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        assertNotNull(view);
        // Every text() call also asserts that the view is shown.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** Runs the main looper until the condition holds (the tasks work on real threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs work posted to the main looper, which is where results from the tasks' threads
            // arrive; polls every 20 ms and fails after 15 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

/*
 * Runs Audio616181 against the stub server. setUp clears the static current playlist, binds a real
 * AudioService through TestHost, builds the screen and runs started services until its list has
 * rows or it has no list. The tests read that list back through Audio616181_PlaylistManager, open
 * the track-info dialog for an asset row and for the live row, and stop the server to get the
 * failure toast. A lookup's result reaches the screen only while the main looper is idled, so each
 * wait polls and idles.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;

/** Audio616181: its list through its playlist manager, and each kind of track info. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    private StubServer server;
    private TestHost host;
    private Audio616181 activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(18765);
        // The current playlist is static and outlives a test, so it is cleared here; otherwise a
        // test could read a list an earlier test left behind.
        Audio616181_PlaylistManager.setCurrentPlaylist(null);
        host = new TestHost();
        // Bound before the screen is built, so the screen's bindService receives this service's
        // binder; Robolectric starts no service on its own.
        host.bind(AudioService.class, AudioService.ACTION_START);
        activity = Robolectric.buildActivity(Audio616181.class).setup().get();
        // LOAD finds nothing saved, so the screen has the feed expanded (and saved).
        host.runUntil("no list", () -> activity.findViewById(R.id.recycler) == null
                || ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() != 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listArrivesThroughTheManagerWithTheFeedsEpisodes() {
        Playlist playlist = Audio616181_PlaylistManager.getCurrentPlaylist();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            titles.append(playlist.getItem(i).title).append('|');
        }
        // The expected order is the order the playlist holds, not sura-number order, and every
        // title is followed by '|', the last one too.
        assertEquals("Al-Mutaffifin (83)|Al-Inshiqaq (84)|Al-Infitar (82)|Juz 30 live recitation|", titles.toString());
        assertTrue(activity.getFileStreamPath("Audio616181_playlist.json").exists());
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        // The shadow retriever looks metadata up by a string made from the data source; this turns
        // a descriptor and offset into "asset@" plus the offset (offset 4096 gives "asset@4096"),
        // so tags can be registered before the screen opens the file.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // Opened only to learn the asset's start offset; the offset can still be read after close.
        AssetFileDescriptor descriptor = activity.getAssets().openFd("Audio616181/082-al-infitar.mp3");
        descriptor.close();
        String key = "asset@" + descriptor.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Al Mueaqly");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 30");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        // Row 2 is the Al-Infitar asset, the third title in the list checked above.
        Dialog dialog = trackInfo(2);
        assertEquals("Maher Al Mueaqly", text(dialog, R.id.artist_text));
        assertEquals("Juz 30", text(dialog, R.id.album_text));
        assertEquals("2010", text(dialog, R.id.year_text));
    }

    @Test
    public void liveInfoShowsTheStreamsFigures() throws Exception {
        Dialog dialog = trackInfo(3);
        assertTrue(text(dialog, R.id.title_text).endsWith(server.songTitle()));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Max listeners: " + StubServer.MAX_LISTENERS));
    }

    @Test
    public void failedLookupShowsTheToast() throws Exception {
        // With the server down, the lookup for the live row fails.
        server.stop();
        activity.onContextItemSelected(menuItem(3));
        // Polls every 20 ms for up to 15 s, idling the main looper each round; past that the
        // assertion fails with "no toast".
        for (long end = System.currentTimeMillis() + 15000; ShadowToast.getTextOfLatestToast() == null; Thread.sleep(20)) {
            assertTrue("no toast", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.errorMessage.length() > 0);
    }

    /**
     * Selects the row's track-info item and waits the same way until the screen sets
     * showingTrackInfo, then returns the latest dialog Robolectric saw.
     */
    private Dialog trackInfo(int row) throws Exception {
        activity.onContextItemSelected(menuItem(row));
        for (long end = System.currentTimeMillis() + 15000; !activity.showingTrackInfo; Thread.sleep(20)) {
            assertTrue("no info", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The item id is the row index; group 6 is the group these tests select for track info.
     */
    private static RoboMenuItem menuItem(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        return item;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

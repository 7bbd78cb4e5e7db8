/*
 * Exercises the playlist managers' intent actions directly, without the screen, and ends with a
 * check of Playlist.next. Intents are built by hand from the ACTION and EXTRA prefixes. start runs
 * one intent to completion on the test thread, while the cancel tests call onStartCommand directly
 * so CANCEL can reach a manager before or during a queued EXPAND. Outcomes are read from three
 * places: local broadcasts collected into received and named by awaitBroadcasts, the managers'
 * static playlists, and their saved status. The last playlist is static, so setUp resets it, and
 * expand plants an empty base playlist there before each EXPAND.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.stubs.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/** The playlist managers' LOAD, EXPAND (with save) and CANCEL on expandable arrays, and Playlist.next. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both LOAD and EXPAND use this saved-playlist file name, so a load reads what an expand
     * saved.
     */
    private static final String FILE = "Audio616179_playlist.json";
    /**
     * Actions are this prefix plus action.X and broadcasts are this prefix plus broadcast.X;
     * ACTION_181 is the same for Audio616181's manager.
     */
    private static final String ACTION = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616179.PlaylistManager.";
    private static final String ACTION_181 = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.Audio616181.PlaylistManager.";
    /**
     * Prefix of the extra keys for both managers, such as FILENAME and STATUS.
     */
    private static final String EXTRA = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.PlaylistManager.extra.";

    private Application app;
    private StubServer server;
    private HttpServer hangingServer;
    /**
     * The receiver from setUp appends to this on the main looper, in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the manager most recently started, so the next start and tearDown can destroy it.
     */
    private IntentServiceController<Audio616179_PlaylistManager> manager;

    @Before
    public void setUp() {
        TestHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each of the five broadcast names is registered for both managers, so broadcasts from
        // either land in received.
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + a);
            filter.addAction(ACTION_181 + "broadcast." + a);
        }
        // LocalBroadcastManager delivers through the main looper, so nothing arrives until
        // awaitBroadcasts idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Audio616179_PlaylistManager.setLastPlaylist(null);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.destroy();
        }
        if (server != null) {
            server.stop();
        }
        if (hangingServer != null) {
            // stop(0) closes the hanging server without waiting for open exchanges to finish.
            hangingServer.stop(0);
        }
    }

    /** Starts a new manager and has it handle intent (on this thread, as IntentServiceController does). */
    private void start(Intent intent) {
        if (manager != null) {
            manager.destroy();
        }
        manager = Robolectric.buildIntentService(Audio616179_PlaylistManager.class, intent).create();
        manager.startCommand(0, 1);
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(ACTION + "action.LOAD", null, app, Audio616179_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // maxAge is in milliseconds; the tests pass 86400000, one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** What Audio616179.expandPlaylist hands the manager, on Audio616181's expandable arrays. */
    private Intent expand(long baseLoadTime) {
        // An empty playlist with Audio616181's storage key and the given loadTime becomes the
        // manager's last playlist, the base the EXPAND works on.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio616181/playlist_0";
        Playlist base = builder.build();
        base.loadTime = baseLoadTime;
        Audio616179_PlaylistManager.setLastPlaylist(base);
        Intent intent = new Intent(ACTION + "action.EXPAND", null, app, Audio616179_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio616181_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio616181_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio616181_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio616181_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** The same EXPAND for Audio616181_PlaylistManager, on the same base playlist. */
    private IntentServiceController<Audio616181_PlaylistManager> expand181() {
        // Reuses expand to plant the base and build the intent, then gives the 181 manager the
        // same base and points action and class at it. The controller is created but not started.
        Intent intent = expand(System.currentTimeMillis());
        Audio616181_PlaylistManager.setCurrentPlaylist(Audio616179_PlaylistManager.getLastPlaylist());
        intent.setAction(ACTION_181 + "action.EXPAND");
        intent.setClass(app, Audio616181_PlaylistManager.class);
        return Robolectric.buildIntentService(Audio616181_PlaylistManager.class, intent).create();
    }

    /** Waits (delivering local broadcasts) until count broadcasts have arrived; returns their last parts of names. */
    private List<String> awaitBroadcasts(int count) throws InterruptedException {
        // Polls for up to 20000 ms, sleeping 20 ms and idling the main looper each round; on
        // timeout it returns whatever has arrived, so the caller's assertion fails showing it.
        long end = System.currentTimeMillis() + 20000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // For example, broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND"; every received broadcast is listed, not only the
            // first count.
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    @Test
    public void loadsNothingThenExpandsTheFeedSavesAndLoadsTheSavedCopy() throws Exception {
        server = StubServer.start(18765);
        assertTrue(Playlist.isExpandable(app, R.array.Audio616181_track_types, R.array.Audio616181_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio616179_track_types, R.array.Audio616179_track_files));

        start(load(86400000L));
        // No file has been saved yet, so LOAD reports NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", awaitBroadcasts(1).toString());

        start(expand(System.currentTimeMillis()));
        // received keeps the earlier broadcast, so three are awaited, with EXPANDED and then SAVED
        // after it.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", awaitBroadcasts(3).toString());
        Playlist expanded = Audio616179_PlaylistManager.getLastPlaylist();
        assertEquals("Audio616181/playlist_0", expanded.playlistId);
        assertEquals("Audio616181", expanded.folder);
        // The feed's two audio items in the feed entry's place (the item without audio is dropped), then the rest.
        assertEquals(4, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("http://127.0.0.1:18765/audio/083-al-mutaffifin.mp3", first.uri);
        assertEquals("Al-Mutaffifin (83)", first.title);
        assertEquals("Surah Al-Mutaffifin, 36 ayat", first.description);
        assertTrue(first.isDownloadable());
        assertEquals("Al-Inshiqaq (84)", expanded.getItem(1).title);
        assertTrue(expanded.getItem(2).isAsset());
        assertTrue(expanded.getItem(3).streamType.isLiveStream());
        assertEquals("feed", expanded.trackTypes[0]);

        start(load(86400000L));
        assertEquals("PLAYLIST_LOADED", awaitBroadcasts(4).get(3));
        Playlist loaded = Audio616179_PlaylistManager.getLastPlaylist();
        // The load builds a new object equal in content to the expanded one, with the same
        // loadTime.
        assertNotEquals(expanded, loaded);
        assertTrue(loaded.equalsPlaylist(expanded));
        assertEquals(expanded.loadTime, loaded.loadTime);
        assertEquals(PlaylistStatus.FRESH, Audio616179_PlaylistManager.readStatus(app));
    }

    @Test
    public void aSavedCopyOlderThanTheMaxAgeIsStaleUnlessTheAgeCheckIsOff() throws Exception {
        server = StubServer.start(18765);
        // 25 * 3600 * 1000 = 90000000 ms, over the 86400000 ms max age; LOAD can only report STALE
        // if the saved copy carries this old loadTime.
        start(expand(System.currentTimeMillis() - 25 * 3600 * 1000L));
        // Waits for EXPANDED and SAVED.
        awaitBroadcasts(2);

        start(load(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", awaitBroadcasts(3).get(2));
        // The load intent built by createLoadIntent from only the file name loads the same old
        // copy.
        start(Audio616179_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("PLAYLIST_LOADED", awaitBroadcasts(4).get(3));
    }

    @Test
    public void cancelWhileTheFeedIsFetchedEndsInCancelledExpanding() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Takes the feed's port itself; each request signals requested, then blocks up to 20 s on
        // release before closing with no reply, keeping the fetch in flight.
        hangingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        hangingServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                requested.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.close();
            }
        });
        hangingServer.start();

        // As the system does: EXPAND queued to the service's worker thread, CANCEL on the main thread.
        Intent expand = expand(System.currentTimeMillis());
        manager = Robolectric.buildIntentService(Audio616179_PlaylistManager.class, expand).create();
        manager.get().onStartCommand(expand, 0, 1);
        // CANCEL is sent only after the fetch has reached the server.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        manager.get().onStartCommand(new Intent(ACTION + "action.CANCEL", null, app, Audio616179_PlaylistManager.class), 0, 2);
        try {
            assertEquals("[ERROR CANCELLED_EXPANDING]", awaitBroadcasts(1).toString());
        } finally {
            // Releasing the handler lets the worker's fetch end even when the assertion fails.
            release.countDown();
        }
        // The cancelled expand left no saved playlist file.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void theExpandedPlaylistReachesThePlayerThatHoldsAnEarlierCopy() throws Exception {
        server = StubServer.start(18765);
        // The player holds a playlist built from Audio616179's arrays but under the same storage
        // key as both expands' base.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio616181/playlist_0";
        player.get().setPlaylist(builder.addTracks(app, R.array.Audio616179_track_files, R.array.Audio616179_track_titles,
                R.array.Audio616179_track_descriptions, R.array.Audio616179_track_types).build());
        try {
            IntentServiceController<Audio616181_PlaylistManager> manager181 = expand181();
            manager181.startCommand(0, 1);
            manager181.destroy();
            // After the 181 manager expands, the player holds that manager's current playlist
            // object itself.
            assertSame(Audio616181_PlaylistManager.getCurrentPlaylist(), player.get().getPlaylist());

            start(expand(System.currentTimeMillis()));
            // Expanding through the 179 manager then puts that manager's last playlist, with four
            // items, into the player.
            assertSame(Audio616179_PlaylistManager.getLastPlaylist(), player.get().getPlaylist());
            assertEquals(4, player.get().getPlaylist().size());
        } finally {
            player.destroy();
        }
    }

    @Test
    public void cancelBeforeTheExpandChecksForItReportsOnlyCancelledExpanding() throws Exception {
        // CANCEL arrives on the main thread while each manager's worker is on its way into EXPAND.
        manager = Robolectric.buildIntentService(Audio616179_PlaylistManager.class, expand(System.currentTimeMillis())).create();
        // CANCEL is handled before handleIntent runs the queued EXPAND, and exactly one ERROR
        // broadcast must follow.
        manager.get().onStartCommand(new Intent(ACTION + "action.CANCEL", null, app, Audio616179_PlaylistManager.class), 0, 1);
        manager.handleIntent();
        assertEquals("[ERROR CANCELLED_EXPANDING]", awaitBroadcasts(1).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio616179_PlaylistManager.readStatus(app));

        // Cleared so the second half counts only the 181 manager's broadcasts.
        received.clear();
        IntentServiceController<Audio616181_PlaylistManager> manager181 = expand181();
        manager181.get().onStartCommand(new Intent(ACTION_181 + "action.CANCEL", null, app, Audio616181_PlaylistManager.class), 0, 1);
        manager181.handleIntent();
        manager181.destroy();
        assertEquals("[ERROR CANCELLED_EXPANDING]", awaitBroadcasts(1).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio616181_PlaylistManager.readStatus(app));
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
        // Nothing listens on the feed's port.
        start(expand(System.currentTimeMillis()));
        // No server listens on port 18765 in this test, so the feed fetch fails.
        assertEquals("[ERROR ERROR_EXPANDING]", awaitBroadcasts(1).toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio616179_PlaylistManager.readStatus(app));
        assertEquals("the base playlist stays", 0, Audio616179_PlaylistManager.getLastPlaylist().size());
    }

    @Test
    public void nextFollowsRepeatModeAndShuffleOrder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio616179/playlist_0";
        Playlist p = builder.addTracks(app, R.array.Audio616179_track_files, R.array.Audio616179_track_titles,
                R.array.Audio616179_track_descriptions, R.array.Audio616179_track_types).build();
        assertEquals(5, p.size());

        p.setCurrentIndex(4);
        // At the last index, with the builder's starting repeat mode, next returns false and
        // leaves the index at 4.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(4, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(4, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from index 4 to 0.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        // The index after shuffle counts as the first track played.
        played.add(p.getCurrentIndex());
        // With repeat OFF, every next must land on an index not yet played until next returns
        // false; five distinct indexes mean each of the five tracks played once.
        while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue("each track once", played.add(p.getCurrentIndex()));
        }
        assertEquals(5, played.size());
    }
}

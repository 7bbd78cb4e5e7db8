/*
 * Tests the audio cache service against a StubServer on a local port, with a receiver that records
 * each local broadcast the service sends. Under Robolectric, started services do not run by
 * themselves: runStartedServices takes each started intent, runs its IntentService with start id 1
 * until it stops itself, then idles the main looper, and repeats until no intent is left. waitFor
 * polls a condition for work done on other threads. The tests cover a download, a download queued
 * before the file is selected, reloading the saved map, an HTML answer, cancelling, deleting,
 * merging an older map file, and the size bound of AudioCacheMap.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.CacheItem.CacheState;
import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService with its downloader, saver, loader and updater, run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The map file that each test's service selects and saves to.
     */
    static final String CACHE = "audio_cache.dat";
    /**
     * The map file name for mergeAndDelete; the test writes this file itself.
     */
    static final String OLD = "Audio616179_cache.dat";

    StubServer server;
    Application app;
    /**
     * Every controller that is built is kept here, so that tearDown destroys the services each
     * test starts.
     */
    final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Broadcasts are kept in the order they arrive; lastBroadcast searches from the end.
     */
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(StubServer.port());
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Every test starts with a service whose cache file is already selected.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> c : services) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) server.stop();
    }

    /** Creates the service and selects the cache file, as Audio616179 does once bound */
    AudioCacheService startCacheService() throws Exception {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        // The file is selected before the started services are run, so that the work that
        // selecting starts runs here too.
        c.get().selectFile(CACHE);
        runStartedServices();
        return c.get();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + StubServer.port() + path;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service the app started, as the system does, one after the other until none is left */
    void runStartedServices() throws Exception {
        idle();
        Intent intent;
        // The loop goes on until none is left, because a finished service can start another one,
        // such as a download that is followed by a save.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final ServiceController<? extends IntentService> c = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent);
            c.create().startCommand(0, 1);
            // An IntentService works on its own thread and stops itself when done
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The service has finished the one intent it was given once it calls stopSelf
                    // with start id 1.
                    return shadowOf(c.get()).getStopSelfId() == 1;
                }
            });
            // The service is destroyed before idling, so that what it posted on the main looper is
            // delivered before the next intent is taken.
            c.destroy();
            idle();
        }
    }

    /** Idles the main looper until condition holds (deletes and downloads run on other threads) */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit fails the test through assertTrue instead of hanging it when the condition
        // never holds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    Intent lastBroadcast(String action) {
        // The search starts from the end, so it returns the newest broadcast with the action, or
        // null when none came.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        return null;
    }

    File download(String key) throws Exception {
        // enqueueDownload returns true when it accepts the key; the downloader runs only in
        // runStartedServices.
        assertTrue(service.enqueueDownload(key));
        runStartedServices();
        return new File(service.getFilePath(key));
    }

    @Test
    public void downloadEndsInFileOnDiskBroadcastAndCachedItem() throws Exception {
        String key = url("/audio/080-abasa.mp3");
        File file = download(key);

        // The file has the same length as the stub server's source file, and no ".part" file is
        // left beside it.
        assertEquals(new File("stubs/server/files/audio/080-abasa.mp3").length(), file.length());
        assertFalse(new File(file.getPath() + ".part").exists());
        Intent downloaded = lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        assertNotNull(downloaded);
        assertEquals(key, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(service.isCached(key));
        assertEquals(CacheState.DOWNLOADED, service.getItem(key).state);
        assertEquals(file, AudioCacheMap.cachedFile(app, key));

        // Asked again, the cached track is not fetched and the download notification stays gone
        assertTrue(service.enqueueDownload(key));
        // An already cached track starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadQueuedBeforeTheFileIsSelectedEndsCached() throws Exception {
        // A new process whose DOWNLOAD intent starts the service before the screen selects the file
        services.remove(0).destroy();
        runStartedServices();
        // Unregistering the map makes the new service start without the first one's map.
        AudioCacheService.registerCacheMap(CACHE, null);
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        String key = url("/audio/084-al-inshiqaq.mp3");
        // A download is accepted before any file is selected, and it still ends cached once the
        // file is selected.
        assertTrue(c.get().enqueueDownload(key));
        c.get().selectFile(CACHE);
        runStartedServices();

        assertTrue(c.get().isCached(key));
        assertTrue(new File(c.get().getFilePath(key)).isFile());
    }

    @Test
    public void savedMapIsLoadedBackByANewServiceInstance() throws Exception {
        String key = url("/audio/081-at-takwir.mp3");
        File file = download(key);
        // The finished download saved the map
        assertTrue(app.getFileStreamPath(CACHE).isFile());

        services.remove(0).destroy();
        runStartedServices();
        // The map is unregistered so the new instance must read it back from the file, which the
        // BROADCAST_LOADED check below confirms.
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService again = startCacheService();

        assertEquals(CACHE, lastBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(again.isCached(key));
        assertEquals(file.getPath(), again.getFilePath(key));
    }

    @Test
    public void htmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        // The stub server answers with a text/html page, which is not saved as audio; the error
        // broadcast names the content type.
        String key = url("/page.html");
        File file = download(key);

        assertEquals(CacheState.ERROR, service.getItem(key).state);
        assertFalse(service.isCached(key));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        String message = lastBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE);
        assertTrue(message, message.contains("text/html"));
    }

    @Test
    public void cancelDuringDownloadEndsInCancelled() throws Exception {
        // The test relies on this download still running when the cancel arrives.
        final String key = url("/slow/audio/083-al-mutaffifin.mp3");
        assertTrue(service.enqueueDownload(key));
        // The downloader works on its own thread, as started by the system
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        downloader.startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getItem(key).state == CacheState.DOWNLOADING;
            }
        });

        service.cancelDownload(key);
        // cancelDownload starts a new intent, which is given to the same running downloader with
        // start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getItem(key).state == CacheState.CANCELLED;
            }
        });
        File file = new File(service.getFilePath(key));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        assertFalse(service.isCached(key));
        downloader.destroy();
    }

    @Test
    public void cancelOfARecordWithNoDownloadEndsInCancelled() throws Exception {
        // A record left QUEUED by an earlier run: no download of it is under way
        String key = url("/audio/080-abasa.mp3");
        // The QUEUED record has no download running, so the cancel has to end it without a
        // downloader.
        service.setStatus(key, CacheState.QUEUED);
        service.cancelDownload(key);
        runStartedServices();
        assertEquals(CacheState.CANCELLED, service.getItem(key).state);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        final String key = url("/audio/084-al-inshiqaq.mp3");
        final File file = download(key);
        assertTrue(file.isFile());

        assertTrue(service.deleteCachedFile(key));
        // The delete runs on another thread, so the test waits for its broadcast before checking
        // the file.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lastBroadcast(AudioCacheService.BROADCAST_DELETED) != null;
            }
        });
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // After a delete the record stays with state READY, but it is no longer cached.
        assertEquals(CacheState.READY, service.getItem(key).state);
        assertNull(AudioCacheMap.cachedFile(app, key));
    }

    @Test
    public void mergeAndDeleteTakesTheOldFilesEntriesAndDeletesIt() throws Exception {
        // The old screen's cache file, with one downloaded track
        String oldKey = url("/audio/080-abasa.mp3");
        // A map that holds 10 records and has no delete listener stands in for the old screen's
        // file.
        AudioCacheMap old = new AudioCacheMap(10, null);
        File oldTrack = new File(service.getCacheDirectory(), old.newFileName(oldKey));
        write(oldTrack);
        old.setFileName(oldKey, oldTrack.getName());
        old.setDownloaded(oldKey, true);
        final File oldFile = app.getFileStreamPath(OLD);
        old.write(oldFile);
        String key = url("/audio/081-at-takwir.mp3");
        // A record that exists before the merge must keep its STOPPED state after the merge.
        service.setStatus(key, CacheState.STOPPED);

        service.mergeAndDelete(OLD);
        runStartedServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !oldFile.exists();
            }
        });
        assertTrue(service.isCached(oldKey));
        assertEquals(oldTrack.getPath(), service.getFilePath(oldKey));
        assertEquals(CacheState.STOPPED, service.getItem(key).state);
        // The old map is no longer registered after the merge.
        assertNull(AudioCacheService.getCacheMap(OLD));
        // Marked as gone: it is not asked for again
        service.mergeAndDelete(OLD);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sizeBoundDropsTheOldestRecordAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // With a bound of 2, the third downloaded record drops the oldest one, and the listener
        // gets its key, its path and whether the delete worked.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            public void onDeleteResult(String key, String path, boolean success) {
                deleted.add(key + " " + path + " " + success);
            }
        });
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            String key = url("/audio/" + i + ".mp3");
            files[i] = new File(map.getCacheDirectory(), map.newFileName(key));
            write(files[i]);
            map.setFileName(key, files[i].getName());
            map.setDownloaded(key, true);
        }
        // The file of the dropped record is deleted on another thread, so the test waits for the
        // listener before checking.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return deleted.size() == 1;
            }
        });
        assertEquals(url("/audio/0.mp3") + " " + files[0].getPath() + " true", deleted.get(0));
        assertFalse(files[0].exists());
        assertFalse(map.isTracked(url("/audio/0.mp3")));
        assertTrue(files[1].exists() && files[2].exists());
        assertTrue(map.isCached(url("/audio/1.mp3")) && map.isCached(url("/audio/2.mp3")));
    }

    /**
     * The three bytes only make the file exist; parent directories are created first because the
     * cache directory may not exist yet.
     */
    static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
    }
}

/*
 * Keeps an in-memory AudioCacheMap of downloaded audio items for the selected cache file, and
 * drives separate services that download files (FileDownloader) and save, load or update cache
 * files (AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater). Requests go out as service
 * intents, and results come back as local broadcasts to receivers registered once in onCreate.
 * Those receivers update item states, rebroadcast them to the UI and track a foreground count of
 * running downloads. When that count reaches zero, the cache is saved if it changed and foreground
 * mode ends. A static registry maps file names to cache maps. savingFile and loadingFile hold the
 * save or load in flight, so repeated requests for the same file are dropped.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that manages the audio file cache.
 *
 * <p>One AudioCacheMap is kept in memory per cache file. Cache files are saved and
 * loaded through AudioCacheSaver and AudioCacheLoader; downloads go through
 * FileDownloader.
 *
 * <p>Other components can subscribe to the local status broadcasts to keep abreast
 * of the current state.
 */

public class AudioCacheService extends Service implements CacheApi {

    /** Cache map per file */
    private static   Map<String, AudioCacheMap>    cacheMaps;

    /** Reports the result of deleting a cached file */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Called by a cache map when deleting a cached file finishes. Success sends the DELETED
        // broadcast. Failure sends an error broadcast whose message names the path.
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
                return;
            }
            // Reached only on failure, because the success branch returns before it.
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /** The cache associated with the current selected file */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Empty means no file is selected yet. selectFile then keeps the present entries by merging
     * them into the first file's map. FileDownloaderReceiver compares the downloader's file-name
     * extra with this value to decide whether an event belongs to the current file.
     */
    private String currentFileName = "";

    /** Modtime flags for the cache */
    private long lastChangeTime;
    /**
     * Set only in the saver's SAVED handler, where it takes the value of saveStartTime;
     * hasUnsavedChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped just before a save service is started, so that a change made while the save runs
     * still counts as unsaved afterwards.
     */
    private long saveStartTime;

    /** Loader receiver, also used to keep track of file notfounds */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** Save/Load flags */
    private String    pendingLoadFile = "";
    /**
     * Name of the file whose save is in flight, or empty. startSave ignores a second request for
     * this name, and the saver receiver ignores results for any other name.
     */
    private String    savingFile;
    /**
     * Name of the file whose load is in flight, or empty. startLoad ignores a repeat request for
     * it, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results act only when they match
     * it.
     */
    private String    loadingFile;

    /** Save complete receiver */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Hears results of AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** FileDownloader receiver */
    private FileDownloaderReceiver downloaderReceiver;

    /** Callbacks to the UI */
    private CacheApi.CacheListener statusListener;

    /** Notifications and downloading foreground flag */
    private NotificationManager notificationManager;
    /**
     * Keys of downloads this service started or saw begin. Each removal sets the field back to
     * null once the set is empty, so null stands for "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download starts not yet matched by a DOWNLOADED, CANCELLED or ERROR result. Each
     * decrement clamps it at zero.
     */
    private int  foregroundCount;

    /** Broadcast support */
    LocalBroadcastManager broadcastManager;

    /** Builder for download progress notification */
    private NotificationCompat.Builder notificationBuilder;

    /** Marks the cache as changed and broadcasts each status change */
    private CacheApi.CacheListener cacheChangeListener = new CacheApi.CacheListener() {
        // Installed as the changeListener of whichever map is current. It turns each status change
        // the map reports into a STATUS_CHANGE broadcast carrying the state name and key.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState newState) {
            // Stamping the time here makes hasUnsavedChanges true until a save started after this
            // moment completes.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, newState.name());
            broadcast.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(broadcast);
            // Forwards the change directly to statusListener as well, when one is set.
            if(statusListener != null) {
                statusListener.onStatusChanged(key, newState);
            }
        }
    };

    /** Gets called when a FileDownloader operation reports its state. */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        /**
         * Handles the five FileDownloader broadcasts. An event is used only when it is for the
         * current file or for a key the current map already tracks; other events are ignored,
         * apart from DOWNLOADED, which can also be passed on to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUDIO_CACHE_FILENAME");
            // A missing file-name extra makes isCurrent false, so such events then depend on
            // cache.isTracked(key).
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            // This branch has no return, but the later action checks cannot match DOWNLOADING, so
            // nothing else runs for it.
            if ("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

            /* Set status to DOWNLOADING */

                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Sets the state through the map, which in turn fires cacheChangeListener and
                    // its STATUS_CHANGE broadcast, in addition to the DOWNLOADING broadcast below.
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Adding the key here means that a download that reports DOWNLOADING is
                    // counted as pending even if another component started it.
                    addPendingDownload(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, key);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // Every path through this branch ends in a return, including the early returns inside
            // it.
            if ("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

            /* Set downloaded. If it belongs to another file, let the updater record it. */

                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null && key.length() > 0) {

                    // Does not have to be the file currently selected.
                    if(isCurrent || cache.isTracked(key)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the item as downloaded first and then sets its state. The state
                        // change stamps lastChangeTime, so the save below sees the change.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay requested?
                        boolean autoSet = intent.getBooleanExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent travels with the download request and comes
                        // back in this broadcast. It is fired only when the AUTOPLAY flag is also
                        // set.
                        if(autoSet) {
                            PendingIntent pi = intent.getParcelableExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // Send autoplay options
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to play
                                }
                            }
                        }

                        // Only drop the count if we care about this request
                        boolean clearIt = isCurrent || isPendingDownload(key);
                        // The key leaves the pending set whether or not clearIt is true; clearIt
                        // was read beforehand, so the check is not affected.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: two downloads started under the current file raise the count to
                        // 2. The first DOWNLOADED lowers it to 1 and nothing more happens. The
                        // second lowers it to 0, which starts a save if the cache changed and
                        // removes the foreground notification.
                        if(clearIt && --foregroundCount <= 0) {
                            foregroundCount = 0;
                            // When downloading is done, save the modified cache
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }

                    }

                    // Not for the current file: let the updater record it in that file's cache
                    if(!isCurrent) {
                        // A download made under another cache file has to be recorded in that
                        // file's saved cache, which AudioCacheUpdater does. Its SAVED result comes
                        // back to AudioCacheUpdaterReceiver.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // These returns leave onReceive entirely. They are harmless here because
                        // the branch's own return follows.
                        if(cacheFileName == null || cacheFileName.isEmpty()) return;
                        if(path == null || path.isEmpty()) return;

                        // Builds an explicit intent for AudioCacheUpdater with a SET_DOWNLOADED
                        // action.
                        Intent i = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                        // copy extras to contain key, path, & file
                        if(intent != null ) {
                            // Copies every extra of the downloader broadcast, including the
                            // autoplay flag and PendingIntent. The three puts below then set the
                            // file name, key and path under the names the updater reads.
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        i.putExtra(EXTRA_KEY, key);
                        i.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PATH", path);

                        // Started as a foreground service through ContextCompat, which on Android
                        // 8.0 and later requires that service to call startForeground soon after
                        // it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
                return;
            }

            // Only updates the shared notification. The item's state was already set to
            // DOWNLOADING by the DOWNLOADING broadcast.
            if ("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.PROGRESS".equals(action)) {

            /* Show progress in the notification. Status is already set DOWNLOADING. */

                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {

                    final long progBytes = intent.getLongExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.TOTAL_BYTES", 0);

                    final String to = intent.getStringExtra(EXTRA_TO_PATH);
                    String shortpath = "";
                    if(to != null) {
                        // Shows just the last path segment. For example, "/sdcard/cache/a1.mp3"
                        // becomes "a1.mp3". If there is no '/', a backslash is tried; with
                        // neither, the whole path is shown.
                        int ix = to.lastIndexOf('/');
                        if(ix < 0) ix = to.lastIndexOf('\\');
                        shortpath = (ix >= 0) ? to.substring(ix + 1) : to;
                    }

                    // Reuses the single lazily built builder, so this content text and progress
                    // stay on it until the next caller sets them.
                    Notification primaryNotification = getNotificationBuilder()
                            .setContentText(shortpath)
                            .setProgress((int)totalBytes, (int)progBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, primaryNotification);

                }
                return;
            }

            // The CANCELLED state is set for any current or tracked key, but the count drops only
            // for the current file or a pending key, so one cancel is never counted against
            // another file's download.
            if ("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.CANCELLED".equals(action)) {
            /* Set cancelled */
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null && key.length() > 0 &&  (isCurrent || cache.isTracked(key))) {
                    cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    // Only drop the count for downloads this service is tracking
                    if(isCurrent || isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The same drop-and-stop step as in DOWNLOADED: a save if the cache
                        // changed, then foreground mode ends, once no counted download remains.
                        if(--foregroundCount <= 0) {
                            foregroundCount = 0;
                            // When downloading is done, save the modified cache
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Like CANCELLED, this sets ERROR for current or tracked keys and lowers the count
            // only for the current file or a pending key.
            if ("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.ERROR".equals(action)) {
            /* Set error */
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
                    cache.setStatus(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the downloader's message travels under EXTRA_FILE, while
                        // broadcastErrorMessage puts messages under EXTRA_ERROR_MESSAGE and the
                        // key under EXTRA_FILE.
                        broadcast.putExtra(EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // With no message, listeners get the generic error, whose EXTRA_FILE is
                        // empty.
                        broadcastError();
                    }
                    if(isCurrent || isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(--foregroundCount <= 0) {
                            foregroundCount = 0;
                            // When downloading is done, save the modified cache
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /** On loader status, tracks notfounds. */
    public class AudioCacheLoaderReceiver extends  BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. With MERGE_AND_DELETE set, a loaded file is folded
         * into the current cache and its file is removed. Otherwise a LOADED result for the
         * current file makes its map current.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.length() > 0) {
                    // Merge mode is started by mergeAndDelete. The loaded file's map is read back
                    // from the static registry.
                    if(intent.getBooleanExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.MERGE_AND_DELETE", false)) {

                        boolean deleted = false;
                        if (filename.length() > 0) {
                            AudioCacheMap saved = getCacheMap(filename);
                            // A request for the current file is skipped here; deleted stays false,
                            // so no LOADED is broadcast.
                            if(filename.equals(currentFileName)) {
                                // Already the current file; nothing to merge
                            } else {
                                if (saved != null) {

                                    // Hook it up
                                    saved.deleteListener = AudioCacheService.this.deleteListener;
                                    saved.changeListener = AudioCacheService.this.cacheChangeListener;

                                    // Merge if not already the same
                                    if(saved != cache && cache != null) {
                                        // Copies the current entries into the loaded map, so
                                        // nothing tracked so far is lost when the current cache is
                                        // replaced below.
                                        saved.merge(cache);
                                    }
                                    cache = saved;

                                    // Stored under the current file's name, not the loaded one, so
                                    // the merged map now stands for the current file; the old name
                                    // is dropped from the registry below.
                                    registerCacheMap(currentFileName, cache);

                                    //
                                    // Delete the file and set notfound
                                    //
                                    File file = getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where this file name refers to a stored
                                    // cache.
                                    final String delpath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The delete runs in the background and its result is
                                        // ignored. The not-found mark below is set whether or not
                                        // the delete succeeds.
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                            }
                                        }).execute(delpath);
                                    }
                                    // Once marked, mergeAndDelete will not ask to merge this file
                                    // again.
                                    markNotFound(AudioCacheService.this, filename);

                                    // Remove it
                                    if(filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    deleted = true;
                                }
                            }
                        }
                        // Stamping the change time makes the merged content count as unsaved, so
                        // the next saveCurrentIfChanged writes it out under the current file.
                        if(deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {

                        // Not interesting
                        if (filename == null || !filename.equals(currentFileName)) {
                            return;
                        }

                        // Merges the present cache into the map registered for filename. If no map
                        // is registered, switchCache's call to startLoad does nothing, because
                        // loadingFile still equals filename; it is cleared only afterwards.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        // Marks the merged result as unsaved, then tells listeners the file is
                        // loaded and frees loadingFile for later loads.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel is reported only for the load this service is waiting on.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode, a missing file is only marked not found, so it is not requested
                // again. Otherwise an error is reported if it was the load in flight.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(intent.getBooleanExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge mode are not reported. Other errors are reported only for the
                // load in flight.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(!intent.getBooleanExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Makes file current. If a map is already registered for it, that map is reused, and with
     * merge set it first takes in the entries of the present cache. Otherwise a new map, which
     * with merge set takes in the present cache's entries, is registered at once and an
     * asynchronous load is started; its LOADED merges the new map into the loaded one.
     */
    private void switchCache(String file, boolean merge) {
        // Get cache if allocated
        AudioCacheMap saved = getCacheMap(file);
        // When no map is registered for the file, the current map is replaced by a new one, which
        // takes in the old entries only when merge is true.
        if (saved == null) {
            // Load from disk
            AudioCacheMap present = cache;
            // DEFAULT_CACHE_SIZE is passed to every map this service creates.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            if (merge) {
                cache.merge(present);
            }
            cache.changeListener = cacheChangeListener;
            // Registering before the load starts means getCacheMap(file) finds this map at once,
            // so a second switch to the same file takes the reuse branch instead of creating
            // another map.
            registerCacheMap(file, cache);
            startLoad(file);

        } else {

            // A map taken from the registry may still have the listeners it had before, so both
            // are set to this service's listeners.
            saved.deleteListener = deleteListener;
            saved.changeListener = cacheChangeListener;
            // Merge if not already the same
            if(merge && cache != null && saved != cache) {
                saved.merge(cache);
            }
            cache = saved;

        }
        // Set last, so both branches leave currentFileName pointing at the map now held in cache.
        currentFileName = file;
    }

    /**
     * Asks the loader to load filename in merge mode; the LOADED result is handled in
     * AudioCacheLoaderReceiver. The request is skipped for an empty name, a file already marked
     * not found, or the current file.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 &&
                !isMarkedNotFound(AudioCacheService.this, filename) &&
                !filename.equals(currentFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * There are three cases. Selecting the current file again does nothing. Moving from one file
     * to another first saves the old one and then switches with no merge, so the new file does not
     * inherit the old entries. Selecting the first file merges what the cache already holds into
     * it. An empty name is ignored.
     */
    public final void selectFile(String filename) {

        if (filename.length() > 0) {

            if (cache != null) {

                if (filename.equals(currentFileName)) {
                    // Already initialized.
                    return;
                } else if (currentFileName != null && currentFileName.length() > 0) {

                    // File changing from one to another. Save the existing file first.
                    persistCurrent();
                } else {
                    // No file yet: keep what the current cache holds
                    switchCache(filename, true);
                    return;
                }
            }

            switchCache(filename, false);
        }
    }

    /**
     * Sets up broadcasting, the notification channel, the initial cache and the four receivers. It
     * must run before any receiver or broadcast method uses broadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcast listeners for spawned cache operations
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Called once at creation, before any map is asked for its cache directory or file paths.
        AudioCacheMap.setCacheDirectory(this);


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8.0 and later. The id "audio_cache" must
        // match the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            // A low-importance, quiet channel: hidden on the lock screen, with no badge, no lights
            // and no vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register this channel
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally creates a map already. This check covers a null field or
        // the shared AudioCacheMap.EMPTY value.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cache.changeListener = cacheChangeListener;

        // Broadcast receivers for spawned cache operations. Once is enough.
        if(downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, and onDestroy nulls the
            // fields after unregistering. The CATEGORY_DEFAULT here matches the category on every
            // broadcast this service builds.
            IntentFilter filter = new IntentFilter("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSave is not blocked.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first startLoad is not blocked.
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. ACTION_START and ACTION_SET_ITEM change nothing and only
     * keep the service started. START_NOT_STICKY means the system does not restart the service
     * after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty file name falls back to the current file. If there is no
                // current file either, startSave ignores the empty name.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
                // hasUnsavedChanges is true.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                startLoad((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0
                        ? currentFileName : filename);
            } else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    // The overwrite flag, the autoplay flag and an optional PendingIntent to fire
                    // after the download all come from extras.
                    startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY_INTENT"));
                } else if (action.equals(ACTION_DELETE)) {
                    deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        return START_NOT_STICKY;
    }

    /** Sets foreground service notification using foregroundCount */
    private void showForegroundNotification(Notification primaryNotification) {
        foregroundCount++;
        // Calling startForeground again with the same id updates the one notification instead of
        // adding another.
        startForeground(R.id.audio_download_notification, primaryNotification);
    }

    /** Saves the current cache if it changed since the last save */
    private void saveCurrentIfChanged() {
        // Writes the current cache under currentFileName, through startSave's checks.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSave(currentFileName, cache);
        }
    }

    /**
     * Saves the current cache under filename, which may differ from currentFileName when it comes
     * from a SAVE_CACHE intent.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    private void startSave(String filename, AudioCacheMap map) {
        // Nothing is started for an empty name, a null map, or a file whose save is already in
        // flight.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is put in the static registry under filename before the saver starts.
            registerCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // Recorded before the saver starts. A change after this moment is newer than the
            // lastSaveTime that the SAVED result sets, so it still counts as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoad(String filename) {
        // Nothing is started for an empty name or for the file already loading; loadingFile is
        // cleared again by the loader receiver's results.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            // A load request that matches the deferred pendingLoadFile clears it, so the saver
            // receiver does not start the same load a second time.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Registers the current map under currentFileName before saving, so the registry and the saved
     * file refer to the same map.
     */
    private void persistCurrent() {
        registerCacheMap(currentFileName, cache);
        saveCache(currentFileName);
    }

    private boolean hasUnsavedChanges() {
        // The cache has unsaved changes only if it was changed after the last finished save
        // started. For example, a change at 1000 ms and a save started at 1200 ms give false once
        // its SAVED arrives, and a further change at 1300 ms gives true, even while that save is
        // in flight. lastSaveTime takes the save's start time when SAVED arrives.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returning true asks Android to call onRebind, instead of onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /** Unregisters the receivers and saves the cache if it changed. */
    @Override
    public void onDestroy() {

            // Receivers are unregistered first, so later broadcasts, including the result of the
            // save requested below, no longer reach this instance.
            if(downloaderReceiver != null) {
                broadcastManager.unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }
            if(saverReceiver != null) {
                broadcastManager.unregisterReceiver(saverReceiver);
                saverReceiver = null;
                savingFile = "";
            }
            if(loaderReceiver != null) {
                broadcastManager.unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                loadingFile = "";
            }
            if(updaterReceiver != null) {
                broadcastManager.unregisterReceiver(updaterReceiver);
                updaterReceiver = null;
            }

            // savingFile was reset to empty above, so this save is not skipped because of an
            // earlier save still in flight.
            saveCurrentIfChanged();
            if(cache != null) {
                cache.changeListener = null;
                cache.deleteListener = null;
            }
            // With cache null, each CacheApi method below returns its default value instead of
            // touching a map.
            cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only passes through to the platform implementation.
        super.onTaskRemoved(rootIntent);
    }

    /** Called when the OS is running low on memory */
    @Override
    public void onLowMemory(){
        // Only passes through; no cache memory is freed here.
        super.onLowMemory();
    }

    /**
     * Built once and then reused by the foreground notification and by progress updates. Callers
     * set the content text each time because the builder keeps the last value.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon((android.R.drawable.stat_sys_download))
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent i) {
        // Each bind returns a new ServiceBinder wrapped around this service.
        return new ServiceBinder<>(this);
    }

    /** Broadcasts status */
    final void broadcastDownloaded(String key, String path) {
        // Sent for a completed download, whether reported by the downloader or by the updater.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcasts status */
    private void broadcastAlreadyInCache(String key, String path) {
        // Sent when startDownload finds the key already cached and its file still on disk, so no
        // download is started.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcasts status */
    final void broadcastLoaded(String filename) {
        // Sent after a load is adopted or a merge finishes; listeners get the file name.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcasts status */
    final void broadcastCancelled(String filename) {
        // Used for both cancelled loads and cancelled saves, so listeners tell them apart only by
        // file name.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcasts status */
    final void broadcastDeleted(String key, String path) {
        // Sent after a cached file is removed from disk, either through the map's DeleteListener
        // or through deleteCachedFile.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcasts status */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty EXTRA_FILE, which is how listeners can tell it from a
        // keyed error.
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcasts status */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes under EXTRA_ERROR_MESSAGE and the affected key under EXTRA_FILE.
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** CacheApi */

    public final void setDownloaded(String key, boolean downloaded) { if(cache == null) return; cache.setDownloaded(key, downloaded); }
    /**
     * These CacheApi methods delegate to the current map. Each returns a neutral value, such as
     * false, an empty string or CacheItem.empty(), once onDestroy has nulled the cache.
     */
    public final void setProgress(String key, int value) { if(cache == null) return; cache.setProgress(key, value); }
    public final void setStatus(String key, CacheItem.CacheState status) { if(cache == null) return; cache.setStatus(key, status); }
    public final void setProgressAndStatus(String key, int value, CacheItem.CacheState status) { if(cache == null) return; cache.setProgressAndStatus(key, value, status); }
    public final boolean    isCached(String key){ if(cache == null) return false; return cache.isCached(key); }
    public final boolean    isTracked(String key){ if(cache == null) return false; return cache.isTracked(key); }
    public final String getFileName(String key) { if(cache == null) return ""; return cache.getFileName(key); }
    public final CacheItem  getItem(String key) { if(cache == null) return CacheItem.empty(); return cache.getItem(key); }
    public final String getFilePath(String key) { if(cache == null) return ""; return cache.getFilePath(key); }
    public final String getCacheDirectory() { if(cache == null) return ""; return cache.getCacheDirectory(); }
    /**
     * Downloads with no overwrite, no autoplay and no PendingIntent, so an item already cached
     * whose file still exists is reported as ALREADY_IN_CACHE.
     */
    public final boolean enqueueDownload(String key) { return startDownload(key, false, false, null); }

    /**
     * Returns true for any cached key while caching is enabled, even when the path is empty or the
     * background delete later fails. It returns false when caching is disabled, the key is not
     * cached, or the key is empty.
     */
    public final boolean deleteCachedFile(final String key){
        if(cache == null || key == null || key.length() == 0) return false;
        // Only when caching is enabled
        if(CachePrefs.isCacheEnabled()) {
            if(cache.isCached(key)) {
                // Delete file & remove reference
                final String path = cache.getFilePath(key);
                if(path != null && path.length() > 0) {
                    // An existing file is deleted in the background and the item is reset in the
                    // callback. If the file is already gone, the item is reset right away.
                    if(new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if(success) {
                                    // Resets the item to not downloaded and READY only after the
                                    // file is gone, so a failed delete leaves it marked as cached.
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The set is created on first use, matching the rule that null means no pending downloads.
     */
    private void addPendingDownload(String key) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A null key or an absent set counts as not pending.
     */
    final boolean isPendingDownload(String key) {
        if(pendingDownloads == null || key == null) return false;
        return pendingDownloads.contains(key);
    }

    /** Sends the request to the Downloader service to download the file. */
    public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent options) {

        // Debounce. If we are downloading this already, return true.
        if(isPendingDownload(key)) {
            // A repeat request for a key still downloading returns true at once, so
            // foregroundCount is raised only once for that key.
            return true;
        }

        // These checks come after the pending check, so a pending key returns true even when the
        // cache has been cleared.
        if(this.cache == null) return false;
        if(key == null || key.length() == 0) return false;

        // Already cached and the file is still there?
        if(!overwrite && cache.isCached(key)) {
            // A cached entry whose file has disappeared from disk is downloaded again; an existing
            // file is reported and its item set back to READY.
            String path = cache.getFilePath(key);
            if (new File(path).exists()) {
                cache.setStatus(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // Only when caching is enabled
        if(CachePrefs.isCacheEnabled()) {
            // Activate foreground
            // Goes to the foreground and raises foregroundCount by one for each download that is
            // started; its DOWNLOADED, CANCELLED or ERROR lowers it again.
            Notification primaryNotification =
                    getNotificationBuilder()
                            .setContentText("")
                            .build();
            // Foreground mode starts before the download request is sent, and it raises
            // foregroundCount by one for this key.
            showForegroundNotification(primaryNotification);

            // The item is QUEUED until the downloader's DOWNLOADING broadcast moves it on.
            this.cache.setStatus(key, CacheItem.CacheState.QUEUED);

            // Note that key is the "from" URL.
            File output = new File(this.cache.getCacheDirectory());
            // Creates the cache directory if it is missing, so the downloader can write its target
            // file.
            output.mkdirs();

            // Prepare destination
            String filename = cache.newFileName(key);
            // A new file name is stored for the key before getFilePath is read below, so the
            // target path uses that new name.
            cache.setFileName(key, filename);

            Intent service = new Intent(AudioCacheService.this, FileDownloader.class);
            service.putExtra(EXTRA_FROM_URI, key);                                  // Retrieval
            service.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));                // Passed through
            service.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.ACCEPT_HEADER", "audio/*");        // Check it's audio
            service.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY", autoplay);              // For the listener
            // The current file name travels with the request and returns in each downloader
            // broadcast, where it sets isCurrent.
            service.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUDIO_CACHE_FILENAME", currentFileName);    // UI filter
            service.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.TIMESTAMP", System.currentTimeMillis());    // Ordering w/ cancelled
            if(options != null) {
                service.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY_INTENT", options);              // For the listener
            }
            // The downloader always receives false here. The overwrite parameter only decides
            // whether the already-cached shortcut above is skipped.
            service.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();                     // Don't download page content
            unacceptable.add("text/html");
            service.putStringArrayListExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(service);

            // Start tracking pending
            addPendingDownload(key);
            // The key becomes pending only after the request is sent; from then on a repeat
            // request for it returns at the debounce check.
            return true;
        }
        return false;
    }

    /**
     * Sends a CANCEL request only for an item that is QUEUED or DOWNLOADING. The outcome arrives
     * as a CANCELLED broadcast, which sets the state and lowers the count.
     */
    public final void cancelDownload(String key) {
        if(cache == null || key == null || key.length() == 0) return;

        CacheItem.CacheState currentState = cache.getStatus(key);
        if(currentState == CacheItem.CacheState.QUEUED || currentState == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);                                                                        // Value passed through
            intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.TIMESTAMP", System.currentTimeMillis());        // Ordering w/ started
            intent.putExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUDIO_CACHE_FILENAME", currentFileName);        // UI filter
            startService(intent);
        }
    }

    /**
     * Called when a cache save operation completes
     */
    public class AudioCacheSaverReceiver extends  BroadcastReceiver {
        /**
         * Each result is handled only when it names the save in flight. Every outcome clears
         * savingFile and then starts any load that was deferred until the save ended.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {

                    // Example: a change at 1000 ms and a save started at 1200 ms give lastSaveTime
                    // 1200 when SAVED arrives, so hasUnsavedChanges is false. A change at 1300 ms
                    // during that save still makes it true.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Cleared only after the file name has been broadcast, so the next save of the
                    // same file can start.
                    savingFile = "";

                    // If this is blocking a load, kick that off
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // Starts the load that was waiting for this save. startLoad itself also
                        // clears pendingLoadFile.
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so any unsaved changes are still
                // reported as unsaved.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // If this is blocking a load, kick that off
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime as it was and sends only the generic
                // error.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // If this is blocking a load, kick that off
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver. The
     * count drops only for keys still pending in this service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // SAVED means another file's cache now records the download. Autoplay is fired here,
            // because the DOWNLOADED handler did not fire it for a download it did not track.
            if ("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.PATH");

                    // Only respond if autoplay was requested
                    boolean autoSet = intent.getBooleanExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY", false);
                    if (autoSet) {
                        PendingIntent pi = intent.getParcelableExtra("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // Send autoplay options
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to play
                            }
                        }
                    }

                    // Handle count
                    if (isPendingDownload(key)) {
                        // Removes the key and lowers the count as the downloader's terminal
                        // broadcasts do, and sends DOWNLOADED in both branches.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            // When downloading is done, save the modified cache if it hasn't been saved
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys that are not pending still produce a DOWNLOADED broadcast, but they
                        // leave the count unchanged.
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // A cancelled update only releases a pending key and its share of the count; no
                // broadcast reaches the UI.
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        // When downloading is done, save the modified cache if it hasn't been saved
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // A failed update releases a pending key the same way, and also sends no error
                // broadcast.
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            // When downloading is done, save the modified cache if it hasn't been saved
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions of the local broadcasts this service sends to listeners. Each is sent with
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED    = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra names shared by this service's requests, its broadcasts, and the receivers that read
     * them.
     */
    public static final String EXTRA_FILENAME = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.TO_PATH";
    public static final String EXTRA_KEY = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.KEY";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILE = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.extra.STATUS";

    /**
     * Actions accepted by onStartCommand; an unknown action falls through and does nothing.
     */
    public static final String    ACTION_START        = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.action.START";
    public static final String    ACTION_SAVE_CACHE = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.action.SAVE_CACHE";
    public static final String    ACTION_LOAD_CACHE = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.action.LOAD_CACHE";
    public static final String    ACTION_SET_ITEM     = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.action.SET_ITEM";
    public static final String    ACTION_DOWNLOAD     = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.action.DOWNLOAD";
    public static final String    ACTION_DELETE         = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.AudioCache.action.DELETE";

    /**
     * Passed to the constructor of every AudioCacheMap this service creates.
     */
    public static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /** Registers the cache map of a file, or removes it when the map is null */
    public static void registerCacheMap(final String file, final AudioCacheMap theMap) {
        // The registry is static, so it outlives any single service instance. It is a
        // ConcurrentHashMap created on first use; a null map removes the entry for file.
        if(file != null && file.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(theMap != null) {
                    cacheMaps.put(file, theMap);
                    return;
                }
                cacheMaps.remove(file);
            }
        }
    }

    /** May be null during saver operation */
    public static AudioCacheMap getCacheMap(String key)
    {
        // Returns null for an empty name, an unknown name, or when nothing has been registered
        // yet.
        if(key == null || key.length() == 0 || cacheMaps == null) return null;
        return cacheMaps.get(key);
    }

    /** Remembers that a cache file is gone so it is not merged again */
    private static void markNotFound(Context context, String filename) {
        // Stores a "notfound_" flag plus the file name in private preferences. apply writes it
        // asynchronously, but later reads in this process already see the new value.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String filename) {
        // Null or empty names count as not marked, so mergeAndDelete's checks decide those cases
        // on their own.
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_".concat(String.valueOf(filename)), false);
            }
        }
        return notFound;
    }

}

/*
 * An IntentService handles each request on its worker thread: it checks the name, finds the file,
 * reads it into a map and registers the map. Every path sends exactly one broadcast that echoes
 * the file name and merge flag, so the receiver can match the answer to its request.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file (FILENAME, under the app's files) into a new AudioCacheMap, registers it
 * with AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED
 * when the service was stopped before the map was handed over. MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {

    static final String P = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.";
    public static final String BROADCAST_LOADED = P + "AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = P + "AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = P + "AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_MERGE_AND_DELETE = P + "extra.MERGE_AND_DELETE";

    /**
     * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheMap has no Context, so its folder is set here before read trims records and
        // deletes their files.
        AudioCacheMap.setCacheDirectory(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A null or empty name answers ERROR, echoing whatever name was given.
        if (filename == null || filename.length() == 0) {
            answer(BROADCAST_ERROR, filename, merge);
            return;
        }
        // The name resolves under the app's private files directory.
        File file = getFileStreamPath(filename);
        if (!file.isFile()) {
            answer(BROADCAST_FILE_NOT_FOUND, filename, merge);
            return;
        }
        AudioCacheMap map;
        try {
            // The default cache size caps the map, so records past it are dropped, and their files
            // deleted, while loading.
            map = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
        } catch (IOException e) {
            answer(BROADCAST_ERROR, filename, merge);
            return;
        }
        // Checked after the read, so a stop during a long read still keeps the map from being
        // registered.
        if (stopped) {
            answer(BROADCAST_CANCELLED, filename, merge);
            return;
        }
        // Registered before LOADED is sent, so a receiver can find the map under the file name at
        // once.
        AudioCacheService.registerCacheMap(filename, map);
        answer(BROADCAST_LOADED, filename, merge);
    }

    private void answer(String action, String filename, boolean merge) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

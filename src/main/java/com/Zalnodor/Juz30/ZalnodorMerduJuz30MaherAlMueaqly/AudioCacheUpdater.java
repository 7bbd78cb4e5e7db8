package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the selected one
 * (AUDIO_CACHE_FILENAME): in the map registered under that name when there is one, else in the
 * file read from disk (or a new one), then saves the file. Answers SAVED with KEY, PATH and the
 * autoplay extras, ERROR, or CANCELLED when the service was stopped before saving. It is started
 * with startForegroundService, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {

    static final String P = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.";
    public static final String ACTION_SET_DOWNLOADED = P + "AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = P + "AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = P + "AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = P + "AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_PATH = P + "extra.PATH";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.setCacheDirectory(this);
        startForeground(AudioCacheSaver.UPDATER_NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this, R.string.audio_cache_updating));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String answer = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.isFile()
                            ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                if (stopped) {
                    answer = BROADCAST_CANCELLED;
                } else {
                    map.recordDownloaded(key, path);
                    map.write(file);
                    answer = BROADCAST_SAVED;
                }
            } catch (IOException e) {
                answer = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, filename);
        if (BROADCAST_SAVED.equals(answer)) {
            broadcast.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
            PendingIntent autoplay = intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT);
            if (autoplay != null) {
                broadcast.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, autoplay);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

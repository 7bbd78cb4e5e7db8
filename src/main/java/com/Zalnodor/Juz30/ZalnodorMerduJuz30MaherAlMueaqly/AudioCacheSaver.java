package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME to that file under the app's
 * files, and answers SAVED, ERROR (no such map, or the write failed), or CANCELLED when the
 * service was stopped before writing. It is started with startForegroundService, so it goes to
 * the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    static final String P = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.";
    public static final String BROADCAST_SAVED = P + "AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = P + "AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = P + "AudioCacheSaver.broadcast.ERROR";

    /** Notification ids of the saver's and the updater's foreground notifications */
    static final int SAVER_NOTIFICATION_ID = 0x0ac4e501;
    static final int UPDATER_NOTIFICATION_ID = 0x0ac4e502;

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.setCacheDirectory(this);
        startForeground(SAVER_NOTIFICATION_ID, foregroundNotification(this, R.string.audio_cache_saving));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /** A small silent notification on the cache's channel "audio_cache", made here if missing */
    static Notification foregroundNotification(Service service, int titleRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(titleRes))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String answer;
        if (map == null) {
            answer = BROADCAST_ERROR;
        } else if (stopped) {
            answer = BROADCAST_CANCELLED;
        } else {
            try {
                map.write(getFileStreamPath(filename));
                answer = BROADCAST_SAVED;
            } catch (IOException e) {
                answer = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

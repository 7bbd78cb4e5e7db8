package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads one file at a time over HTTP, on the IntentService worker thread, to the TO_PATH it
 * is given. The file is written under a temporary name and renamed when complete, so a partial
 * file is never taken as cached. Each step is broadcast locally: DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR.
 *
 * <p>CANCEL is handled in onStartCommand on the main thread, so it stops the download that is
 * running instead of waiting its turn; a download still queued is cancelled when its turn comes,
 * and a key with no download here is answered CANCELLED at once. Unlike the playlist manager, it
 * does not stop the service, which would drop the queued downloads without a word to the cache
 * service.
 */
public class FileDownloader extends IntentService {

    static final String P = "com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.";
    public static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = P + "FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = P + "FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = P + "FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = P + "FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = P + "FileDownloader.broadcast.ERROR";

    static final String EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = P + "extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = P + "extra.TIMESTAMP";
    static final String EXTRA_AUTOPLAY = P + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = P + "extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = P + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_PROGRESS_BYTES = P + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = P + "extra.TOTAL_BYTES";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final int MAX_REDIRECTS = 5;

    private LocalBroadcastManager broadcastManager;

    /**
     * What CANCEL needs to know, kept under lock because CANCEL is handled on the main thread
     * while the worker takes the next download: keys of the downloads queued, key -> time of its
     * latest CANCEL (downloads queued before that time are cancelled), and the running key.
     */
    private final Object lock = new Object();
    private final Map<String, Integer> queued = new HashMap<>();
    private final Map<String, Long> cancelTimes = new HashMap<>();
    private String runningKey;
    /** Whether a CANCEL reached the running download; read by the worker at each block */
    private volatile boolean runningCancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key = intent == null ? null : intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (key != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Decided before super.onStartCommand queues the intent, so the running download sees
            // it. onHandleIntent then ignores the queued CANCEL.
            boolean nothingToCancel = false;
            synchronized (lock) {
                if (key.equals(runningKey)) {
                    runningCancelled = true;
                } else if (queued.containsKey(key)) {
                    cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                } else {
                    nothingToCancel = true;
                }
            }
            if (nothingToCancel) {
                // A record left QUEUED or DOWNLOADING (say, by an earlier run) has no download
                // here: it is cancelled at once, so it does not wait for an answer forever.
                broadcast(BROADCAST_CANCELLED, intent, null);
            }
        } else if (key != null) {
            synchronized (lock) {
                Integer n = queued.get(key);
                queued.put(key, n == null ? 1 : n + 1);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean cancelled = false;
        if (key != null) {
            synchronized (lock) {
                Integer n = queued.remove(key);
                if (n != null && n > 1) queued.put(key, n - 1);
                Long cancelTime = cancelTimes.get(key);
                cancelled = cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                if (!queued.containsKey(key)) cancelTimes.remove(key);
                runningCancelled = false;
                runningKey = cancelled ? null : key;
            }
        }
        try {
            if (key == null || key.length() == 0 || to == null || to.length() == 0) {
                broadcast(BROADCAST_ERROR, intent, getString(R.string.download_error_no_target));
            } else if (cancelled) {
                broadcast(BROADCAST_CANCELLED, intent, null);
            } else {
                File target = new File(to);
                if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.isFile() && target.length() > 0) {
                    // Only complete downloads get this name, so the file there is already whole
                    broadcast(BROADCAST_DOWNLOADED, intent, null);
                } else {
                    download(intent, key, target);
                }
            }
        } finally {
            synchronized (lock) {
                runningKey = null;
            }
        }
    }

    private void download(Intent intent, String key, File target) {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        broadcast(BROADCAST_DOWNLOADING, intent, null);
        try {
            URL url = new URL(key);
            int code;
            // HttpURLConnection follows redirects within one protocol; http <-> https ones
            // (common for podcast files) are followed here, a few at most.
            for (int hops = 0; ; hops++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null && accept.length() > 0) {
                    connection.setRequestProperty("Accept", accept);
                }
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code < 300 || code > 308 || location == null || hops == MAX_REDIRECTS) break;
                url = new URL(url, location);
                connection.disconnect();
            }
            if (code < 200 || code >= 300) {
                broadcast(BROADCAST_ERROR, intent, getString(R.string.download_error_http, code, key));
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcast(BROADCAST_ERROR, intent, getString(R.string.download_error_refused_type, type, key));
                return;
            }
            long total = contentLength(connection);
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!runningCancelled && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcastProgress(intent, done, Math.max(total, 0));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (runningCancelled) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
                return;
            }
            if (total >= 0 && done < total) {
                part.delete();
                broadcast(BROADCAST_ERROR, intent, getString(R.string.download_error_incomplete, done, total, key));
                return;
            }
            broadcastProgress(intent, done, total < 0 ? done : total);
            if (!part.renameTo(target)) {
                part.delete();
                broadcast(BROADCAST_ERROR, intent, getString(R.string.download_error_io, target.getName()));
                return;
            }
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            broadcast(BROADCAST_ERROR, intent, getString(R.string.download_error_io, reason));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether the answer's MIME type (its parameters left out) is one of the refused ones */
    static boolean isUnacceptable(String contentType, ArrayList<String> refused) {
        if (contentType == null || refused == null) return false;
        String type = contentType;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) type = type.substring(0, semicolon);
        type = type.trim().toLowerCase(Locale.US);
        for (String r : refused) {
            if (r != null && r.trim().toLowerCase(Locale.US).equals(type)) return true;
        }
        return false;
    }

    /** The Content-Length header, or -1 when it is missing (getContentLengthLong needs API 24) */
    private static long contentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** total is 0 while unknown */
    private void broadcastProgress(Intent request, long done, long total) {
        Intent broadcast = base(BROADCAST_PROGRESS, request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, done);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Sends action with the request's key, path and cache file name; ERROR also with message */
    private void broadcast(String action, Intent request, String errorMessage) {
        Intent broadcast = base(action, request);
        if (BROADCAST_DOWNLOADED.equals(action)) {
            broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplay = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplay != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
            }
        }
        if (errorMessage != null) {
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent base(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }
}

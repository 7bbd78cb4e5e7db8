package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast v1 status page and makes a {@link StreamInfo} of it. The task is
 * executed with the stream url; the page is "7.html" beside the stream: for
 * "http://host:port/" (or ".../;stream.mp3") it is "http://host:port/7.html", for a stream mounted
 * at a path such as "http://host:port/live" it is "http://host:port/live/7.html". Its body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 * between body tags; the song title may hold commas.
 * <p>
 * An {@link OnMetadataCompleteListener} gets the stream url and the StreamInfo, or
 * {@link StreamInfo#empty()} when the page cannot be read. A {@link Listener} gets
 * {@link Listener#onStreamInfo} with the StreamInfo; when the page cannot be read it first gets
 * {@link Listener#onError} with one of the ERROR_ codes, then onStreamInfo with
 * {@link StreamInfo#empty()}, so that it always learns that the lookup ended. When the task is
 * cancelled a Listener gets only onError with {@link #ERROR_CANCELLED}.
 */
final class ShoutcastTask extends MetadataTask<String> {
    /** The page could not be fetched: no connection, an HTTP error status, a read timeout. */
    static final int ERROR_UNREADABLE = -1;

    /** The task was cancelled (the user gave up waiting); nothing to show. */
    static final int ERROR_CANCELLED = -2;

    /** The page was fetched but is not a SHOUTcast v1 status page. */
    static final int ERROR_MALFORMED = -3;

    /** A page longer than this is not a status page (a server that sends the stream instead). */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private static final int TIMEOUT_MS = 10000;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Receives the outcome of a ShoutcastTask on the main thread. */
    interface Listener {
        void onStreamInfo(StreamInfo streamInfo);

        /** @param code ERROR_UNREADABLE, ERROR_CANCELLED or ERROR_MALFORMED (all negative) */
        void onError(String msg, int code);
    }

    private final Listener streamListener;

    private String errorMessage;

    private int errorCode;

    ShoutcastTask(OnMetadataCompleteListener listener) {
        super(listener);
        this.streamListener = null;
    }

    ShoutcastTask(Listener listener) {
        super((OnMetadataCompleteListener)null);
        this.streamListener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        String statusUrl = null;
        try {
            statusUrl = statusPageUrl(url);
            page = fetch(statusUrl);
        } catch (IOException e) {
            return fail("Could not read " + (statusUrl != null ? statusUrl : url) + ": " + e, ERROR_UNREADABLE);
        }
        StreamInfo info = page != null ? parse(page) : null;
        if (info == null) {
            return fail("Not a SHOUTcast status page: " + statusUrl, ERROR_MALFORMED);
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (streamListener == null) {
            super.onPostExecute(info);
            return;
        }
        if (errorCode != 0) {
            streamListener.onError(errorMessage, errorCode);
        }
        streamListener.onStreamInfo(info);
    }

    @Override
    protected void onCancelled(StreamInfo info) {
        if (streamListener != null) {
            streamListener.onError("Cancelled", ERROR_CANCELLED);
        }
    }

    private StreamInfo fail(String message, int code) {
        Log.w(TAG, message);
        errorMessage = message;
        errorCode = code;
        return StreamInfo.empty();
    }

    /** The 7.html beside the stream url (see the class comment). */
    static String statusPageUrl(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        String path = stream.getPath();
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0 && path.startsWith(";", lastSlash + 1)) {
            path = path.substring(0, lastSlash);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), path + "/7.html").toString();
    }

    /** The page's text, or null when it is longer than a status page can be. */
    private static String fetch(String statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(statusUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 servers answer a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The StreamInfo of a 7.html page, or null when the page is malformed. */
    static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}

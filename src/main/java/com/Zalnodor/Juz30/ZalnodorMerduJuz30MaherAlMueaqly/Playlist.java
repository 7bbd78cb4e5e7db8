package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a play cursor, its playback order and repeat mode, and the
 * un-expanded resource arrays it was built from.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: the user asked for it, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Where the playlist came from: AUTOMATIC is built from the app's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** The track type of an entry that is a podcast feed, to be expanded before play. */
    static final String TRACK_TYPE_FEED = "feed";

    public String playlistId;
    /** Asset uris are relative to this folder under assets/ ("" or null: relative to assets/). */
    public String folder;
    public String cacheDir;
    public String language;
    public String ownerName;
    /** When the playlist was made (built or expanded), in ms since the epoch. */
    public long loadTime;
    public int flags;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The un-expanded entries the playlist was built from, feeds included. */
    public String[] urls;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Track indexes in shuffled play order; null until shuffle() first runs. */
    private int[] shuffleOrder;

    private static Random random;

    Playlist(String playlistId, String folder, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.folder = folder;
        this.items = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
    }

    /** Makes the state all playlists share (the random source of shuffle()) ready. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cursor, or -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Moves the cursor to index; an index that is not valid clears it to -1. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves the cursor to the next track in play order. Repeat OFF has no track after the last
     * (returns false, cursor unchanged); ONE_TRACK keeps the current track when it ended on its
     * own, and otherwise moves on and wraps like ALL_TRACKS. With no track selected the first in
     * play order is next.
     */
    public boolean next(AdvanceReason reason) {
        final int n = items.size();
        if (n == 0) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && isValidIndex(currentIndex)) {
            return true;
        }
        final int[] order = playOrder();
        int position = positionOf(order, currentIndex) + 1;
        if (position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order. Before the first there is none with
     * repeat OFF (returns false); otherwise it wraps to the last. With no track selected the
     * first in play order is taken.
     */
    public boolean previous() {
        final int n = items.size();
        if (n == 0) {
            return false;
        }
        final int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position == 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = n - 1;
        } else {
            position--;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Makes a new shuffled play order. The current track, when there is one, comes first, so
     * playback goes on from it through the rest in random order.
     */
    public void shuffle() {
        prepare();
        final int n = items.size();
        final int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        synchronized (Playlist.class) {
            for (int i = n - 1; i > 0; i--) {
                final int j = random.nextInt(i + 1);
                final int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
        }
        if (isValidIndex(currentIndex)) {
            final int at = positionOf(order, currentIndex);
            order[at] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    /** Whether other plays its tracks in the same order as this one. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.playbackOrder != playbackOrder || other.size() != size()) {
            return false;
        }
        return playbackOrder == PlaybackOrder.SEQUENTIAL || Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /** Non-null and the same playlist id: the same playlist, perhaps in another version. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /** The same playlist with the same tracks in the same places. */
    public boolean equalsPlaylist(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            final AudioItem a = items.get(i);
            final AudioItem b = other.items.get(i);
            if (!a.matches(b) || a.streamType != b.streamType) {
                return false;
            }
        }
        return true;
    }

    /** The index of the first track that matches item (same uri and title), or -1. */
    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).matches(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Whether any entry of the arrays is a feed (with a URL), which must be expanded before play. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (isFeed(types[i]) && !TextUtils.isEmpty(trimmed(at(files, i)))) {
                return true;
            }
        }
        return false;
    }

    private int[] playOrder() {
        final int n = items.size();
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != n) {
                shuffle();
            }
            return shuffleOrder;
        }
        final int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    static boolean isFeed(String trackType) {
        return TRACK_TYPE_FEED.equalsIgnoreCase(trimmed(trackType));
    }

    private static String at(String[] array, int i) {
        return array != null && i >= 0 && i < array.length ? array[i] : null;
    }

    private static String trimmed(String s) {
        return s != null ? s.trim() : null;
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    /** The playable items of un-expanded entries: every entry with a uri that is not a feed. */
    static List<AudioItem> playableItems(String[] urls, String[] titles, String[] descriptions, String[] types) {
        final List<AudioItem> list = new ArrayList<AudioItem>();
        final int n = urls != null ? urls.length : 0;
        for (int i = 0; i < n; i++) {
            final String uri = trimmed(urls[i]);
            final String type = trimmed(at(types, i));
            if (!TextUtils.isEmpty(uri) && !isFeed(type)) {
                list.add(new AudioItem(uri, orEmpty(at(titles, i)), orEmpty(at(descriptions, i)),
                        AudioItem.StreamType.fromTrackType(type)));
            }
        }
        return list;
    }

    /**
     * Builds a playlist from the app's resource arrays. The playlist id is the storage key, and
     * the asset folder is the storage key's first path segment ("Audio616179/playlist_0" gives
     * folder "Audio616179").
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;

        private final String cacheDir;
        private final String language;
        private final List<String> urls = new ArrayList<String>();
        private final List<String> titles = new ArrayList<String>();
        private final List<String> descriptions = new ArrayList<String>();
        private final List<String> types = new ArrayList<String>();

        public PlaylistBuilder(Context context) {
            final File dir = context.getCacheDir();
            cacheDir = dir != null ? dir.getPath() : null;
            language = context.getResources().getConfiguration().locale.getLanguage();
        }

        /** Adds the entries of four parallel string arrays; missing cells read as "" ("file"). */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            final String[] f = resources.getStringArray(filesRes);
            final String[] t = resources.getStringArray(titlesRes);
            final String[] d = resources.getStringArray(descriptionsRes);
            final String[] y = resources.getStringArray(typesRes);
            for (int i = 0; i < f.length; i++) {
                urls.add(orEmpty(f[i]));
                titles.add(orEmpty(at(t, i)));
                descriptions.add(orEmpty(at(d, i)));
                types.add(orEmpty(at(y, i)));
            }
            return this;
        }

        public Playlist build() {
            final String[] u = urls.toArray(new String[0]);
            final String[] t = titles.toArray(new String[0]);
            final String[] d = descriptions.toArray(new String[0]);
            final String[] y = types.toArray(new String[0]);
            final Playlist playlist = new Playlist(storageKey, folderOf(storageKey), playableItems(u, t, d, y));
            playlist.source = source;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            playlist.cacheDir = cacheDir;
            playlist.language = language;
            playlist.loadTime = System.currentTimeMillis();
            playlist.urls = u;
            playlist.titles = t;
            playlist.descriptions = d;
            playlist.trackTypes = y;
            return playlist;
        }

        private static String folderOf(String storageKey) {
            if (storageKey == null) {
                return "";
            }
            final int slash = storageKey.indexOf('/');
            return slash > 0 ? storageKey.substring(0, slash) : "";
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time it was made, and loads it
     * back. One loader does one load or one save. Setting state to CANCELLED (from any thread)
     * stops it at its next step.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** The time the loaded playlist was made, read from the file by load(). */
        public long loadTime;

        private Playlist playlist;

        /** A loader for load(). */
        public PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Enters next unless cancelled; returns whether it did. */
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException; an unreadable
         * or malformed one throws IOException; both leave the loader FAILED. A cancelled load
         * returns early with the loader CANCELLED and nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(State.LOADING)) {
                return;
            }
            final String text;
            try {
                text = readAll(context.openFileInput(filename));
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            final Playlist loaded;
            try {
                loaded = fromJson(new JSONObject(text));
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Malformed playlist file " + filename + ": " + e.getMessage(), e);
            }
            if (loaded == null) {
                return;
            }
            playlist = loaded;
            loadTime = loaded.loadTime;
            moveTo(State.LOADED);
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist build(Context context) {
            if (state != State.LOADED || playlist == null) {
                return null;
            }
            if (playlist.cacheDir == null && context.getCacheDir() != null) {
                playlist.cacheDir = context.getCacheDir().getPath();
            }
            return playlist;
        }

        /**
         * Writes the playlist to a temporary file and renames it over filename, so a failed or
         * cancelled save leaves the previous copy in place. Cancelled saves throw
         * InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                moveTo(State.FAILED);
                throw new IOException("No playlist to save");
            }
            if (!moveTo(State.SAVING)) {
                throw new InterruptedIOException("Save cancelled");
            }
            final byte[] data;
            try {
                data = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Cannot write playlist " + playlist.playlistId + ": " + e.getMessage(), e);
            }
            final String tempName = filename + ".tmp";
            final File tempFile = context.getFileStreamPath(tempName);
            try {
                final FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                if (isCancelled()) {
                    throw new InterruptedIOException("Save cancelled");
                }
                if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Cannot rename " + tempFile + " to " + filename);
                }
            } catch (IOException e) {
                tempFile.delete();
                moveTo(State.FAILED);
                throw e;
            }
            moveTo(State.SAVED);
        }

        private static String readAll(FileInputStream in) throws IOException {
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("version", 1);
            json.put("loadTime", p.loadTime != 0 ? p.loadTime : System.currentTimeMillis());
            json.putOpt("playlistId", p.playlistId);
            json.putOpt("folder", p.folder);
            json.putOpt("cacheDir", p.cacheDir);
            json.putOpt("language", p.language);
            json.putOpt("ownerName", p.ownerName);
            json.put("flags", p.flags);
            json.putOpt("source", p.source != null ? p.source.name() : null);
            json.putOpt("playbackOrder", p.playbackOrder != null ? p.playbackOrder.name() : null);
            json.putOpt("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("currentIndex", p.currentIndex);
            json.putOpt("urls", toArray(p.urls));
            json.putOpt("titles", toArray(p.titles));
            json.putOpt("descriptions", toArray(p.descriptions));
            json.putOpt("trackTypes", toArray(p.trackTypes));
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                final JSONObject track = new JSONObject();
                track.putOpt("uri", item.uri);
                track.putOpt("title", item.title);
                track.putOpt("description", item.description);
                track.putOpt("type", item.streamType != null ? item.streamType.name() : null);
                track.putOpt("extra1", item.extra1);
                track.putOpt("extra2", item.extra2);
                track.putOpt("extra3", item.extra3);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /** The playlist in json, or null when the load was cancelled while reading the tracks. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> list = new ArrayList<AudioItem>(tracks.length());
            for (int i = 0; i < tracks.length(); i++) {
                if (isCancelled()) {
                    return null;
                }
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", ""),
                        track.optString("description", ""),
                        AudioItem.StreamType.valueOf(track.optString("type", AudioItem.StreamType.FILE.name())));
                item.extra1 = optString(track, "extra1");
                item.extra2 = optString(track, "extra2");
                item.extra3 = optString(track, "extra3");
                list.add(item);
            }
            final Playlist p = new Playlist(optString(json, "playlistId"), optString(json, "folder"), list);
            p.loadTime = json.getLong("loadTime");
            p.cacheDir = optString(json, "cacheDir");
            p.language = optString(json, "language");
            p.ownerName = optString(json, "ownerName");
            p.flags = json.optInt("flags", 0);
            p.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
            p.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            p.urls = fromArray(json.optJSONArray("urls"));
            p.titles = fromArray(json.optJSONArray("titles"));
            p.descriptions = fromArray(json.optJSONArray("descriptions"));
            p.trackTypes = fromArray(json.optJSONArray("trackTypes"));
            return p;
        }

        private static String optString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key, null);
        }

        private static JSONArray toArray(String[] values) {
            if (values == null) {
                return null;
            }
            final JSONArray array = new JSONArray();
            for (String v : values) {
                array.put(v != null ? v : "");
            }
            return array;
        }

        private static String[] fromArray(JSONArray array) {
            if (array == null) {
                return null;
            }
            final String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.optString(i, "");
            }
            return values;
        }
    }

    /**
     * Expands a playlist's entries: the base entries it is handed (urls, titles, descriptions,
     * trackTypes; may be null) with the resource arrays merged into them, where each "feed"
     * entry is fetched over HTTP and each RSS item with an audio enclosure becomes a "file"
     * track. Runs on the caller's thread; cancel() stops it between steps and aborts a fetch.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        static final int CONNECT_TIMEOUT_MILLIS = 5000;
        static final int READ_TIMEOUT_MILLIS = 10000;

        private final String playlistId;
        private final String folder;
        public String cacheDir;
        public long loadTime;
        public String language;
        public int flags;
        public String[] urls;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;
        private Playlist result;

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops the expansion at its next step (aborting a fetch under way); build() then gives null. */
        public void cancel() {
            synchronized (this) {
                state = State.CANCELLED;
            }
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Merges the resource arrays into the base entries (an entry with a uri already there
         * replaces it in place, others are appended) and expands the feeds. A feed that cannot
         * be fetched or parsed fails the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            final Map<String, String[]> entries = new LinkedHashMap<String, String[]>();
            putEntries(entries, this.urls, this.titles, this.descriptions, this.trackTypes);
            putEntries(entries, files, titles, descriptions, types);

            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] entry : entries.values()) {
                if (isCancelled()) {
                    return this;
                }
                if (isFeed(entry[3])) {
                    try {
                        items.addAll(fetchFeed(entry[0]));
                    } catch (IOException e) {
                        moveTo(State.FAILED);
                        return this;
                    } catch (XmlPullParserException e) {
                        moveTo(State.FAILED);
                        return this;
                    }
                } else {
                    items.addAll(playableItems(new String[] {entry[0]}, new String[] {entry[1]},
                            new String[] {entry[2]}, new String[] {entry[3]}));
                }
            }

            final Playlist playlist = new Playlist(playlistId, folder, items);
            playlist.cacheDir = cacheDir;
            playlist.loadTime = loadTime != 0 ? loadTime : System.currentTimeMillis();
            playlist.language = language;
            playlist.flags = flags;
            final int n = entries.size();
            playlist.urls = new String[n];
            playlist.titles = new String[n];
            playlist.descriptions = new String[n];
            playlist.trackTypes = new String[n];
            int i = 0;
            for (String[] entry : entries.values()) {
                playlist.urls[i] = entry[0];
                playlist.titles[i] = entry[1];
                playlist.descriptions[i] = entry[2];
                playlist.trackTypes[i] = entry[3];
                i++;
            }
            result = playlist;
            if (!moveTo(State.DONE)) {
                result = null;
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion failed, was cancelled or did not run. */
        public Playlist build() {
            return state == State.DONE ? result : null;
        }

        private static void putEntries(Map<String, String[]> entries, String[] u, String[] t, String[] d, String[] y) {
            final int n = u != null ? u.length : 0;
            for (int i = 0; i < n; i++) {
                final String uri = trimmed(u[i]);
                if (!TextUtils.isEmpty(uri)) {
                    entries.put(uri, new String[] {uri, orEmpty(at(t, i)), orEmpty(at(d, i)), orEmpty(trimmed(at(y, i)))});
                }
            }
        }

        private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = c;
            try {
                if (isCancelled()) {
                    throw new InterruptedIOException("Expansion cancelled");
                }
                c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                c.setReadTimeout(READ_TIMEOUT_MILLIS);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("Accept", "application/rss+xml, application/xml;q=0.9, text/xml;q=0.9, */*;q=0.5");
                final int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                final InputStream in = new BufferedInputStream(c.getInputStream());
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** Each RSS item with an enclosure of an audio/* type, as a FILE track. */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            final List<AudioItem> list = new ArrayList<AudioItem>();
            boolean inItem = false;
            String title = null;
            String description = null;
            String url = null;
            String type = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled()) {
                    throw new InterruptedIOException("Expansion cancelled");
                }
                final String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        title = description = url = type = null;
                    } else if (inItem && "title".equals(name)) {
                        title = readText(parser);
                    } else if (inItem && "description".equals(name)) {
                        description = readText(parser);
                    } else if (inItem && "itunes:summary".equals(name) && TextUtils.isEmpty(description)) {
                        description = readText(parser);
                    } else if (inItem && "enclosure".equals(name)) {
                        url = trimmed(parser.getAttributeValue(null, "url"));
                        type = trimmed(parser.getAttributeValue(null, "type"));
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    if (!TextUtils.isEmpty(url) && type != null && type.toLowerCase(Locale.US).startsWith("audio/")) {
                        final String itemTitle = TextUtils.isEmpty(title) ? lastSegmentOf(url) : title;
                        list.add(new AudioItem(url, itemTitle, orEmpty(description), AudioItem.StreamType.FILE));
                    }
                }
            }
            return list;
        }

        /** The last path segment of url, or url itself when it has none. */
        private static String lastSegmentOf(String url) {
            String path = url;
            final int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            final int slash = path.lastIndexOf('/');
            return slash >= 0 && slash < path.length() - 1 ? path.substring(slash + 1) : url;
        }

        /** The text of the current element (child markup dropped), trimmed, with any HTML tags removed. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            final StringBuilder text = new StringBuilder();
            int depth = 1;
            while (depth > 0) {
                final int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return text.toString().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }
    }
}

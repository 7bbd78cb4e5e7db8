package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The records of one cache file: key (a track's remote uri) to CacheItem, oldest first.
 *
 * <p>The map holds at most maxSize records. Adding one more drops the oldest record (the one
 * added or downloaded longest ago); its file is deleted and the outcome is reported to the
 * map's DeleteListener. Every change of a record is told to its changeListener.
 *
 * <p>The files live in one folder under the app's files dir. The map has no Context, so the
 * folder is kept statically and set by the first component that has one (setCacheDirectory).
 *
 * <p>The service uses the map on the main thread while the saver, loader and updater read or
 * write it on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /** Told when the file of a dropped record has been deleted, or could not be */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** A shared map that tracks nothing and ignores every change */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Name of the cache folder under the app's files dir */
    static final String CACHE_FOLDER = "audio_cache";

    private static volatile File cacheDirectory;

    public DeleteListener deleteListener;
    public CacheApi.CacheListener changeListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** Sets the cache folder, <filesDir>/audio_cache, from any Context of the app */
    static void setCacheDirectory(Context context) {
        if (context != null && context.getFilesDir() != null) {
            cacheDirectory = new File(context.getFilesDir(), CACHE_FOLDER);
        }
    }

    /**
     * The finished cached copy of key, or null when there is none on disk. Downloads are written
     * under another name and renamed when complete, so a file under the key's name is whole.
     */
    public static File cachedFile(Context context, String key) {
        setCacheDirectory(context);
        File dir = cacheDirectory;
        if (dir == null || key == null || key.length() == 0) {
            return null;
        }
        File file = new File(dir, fileNameFor(key));
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /** The cache folder's path, or "" while no component has set it */
    public String getCacheDirectory() {
        File dir = cacheDirectory;
        return dir == null ? "" : dir.getAbsolutePath();
    }

    /** The file name a key's download gets: always the same for the same key */
    public String newFileName(String key) {
        return fileNameFor(key);
    }

    /** A hash of the key, with the extension of its path when it has a short one, e.g. ".mp3" */
    static String fileNameFor(String key) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16)).append(Character.forDigit(digest[i] & 0xf, 16));
            }
            name = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(key.hashCode());
        }
        String path = key;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash && path.length() - dot <= 5 && path.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            name += path.substring(dot).toLowerCase(Locale.US);
        }
        return name;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /** A copy of key's record, or CacheItem.empty() when key is not tracked */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    /** The stored file name of key, "" when it has none */
    public synchronized String getFileName(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null || item.filePath == null ? "" : item.filePath;
    }

    /** The full path of key's file in the cache folder; "" when key has no file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? "" : resolve(item.filePath);
    }

    private String resolve(String name) {
        if (name == null || name.length() == 0) return "";
        if (new File(name).isAbsolute()) return name;
        String dir = getCacheDirectory();
        return dir.length() == 0 ? "" : new File(dir, name).getAbsolutePath();
    }

    public void setFileName(String key, String fileName) {
        CacheItem.CacheState changed = null;
        Map<String, CacheItem> dropped;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && !same(item.filePath, fileName)) {
                item.filePath = fileName == null ? "" : fileName;
                changed = item.state;
            }
            dropped = trim();
        }
        deleteFiles(dropped);
        notifyChanged(key, changed);
    }

    /** Marks key's file present or not; a file that just came in makes its record the newest */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState changed = null;
        Map<String, CacheItem> dropped;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && item.cached != downloaded) {
                item.cached = downloaded;
                if (downloaded) {
                    items.remove(key);
                    items.put(key, item);
                }
                changed = item.state;
            }
            dropped = trim();
        }
        deleteFiles(dropped);
        notifyChanged(key, changed);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem.CacheState changed = null;
        Map<String, CacheItem> dropped;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && item.state != state) {
                item.state = state;
                changed = state;
            }
            dropped = trim();
        }
        deleteFiles(dropped);
        notifyChanged(key, changed);
    }

    public void setProgress(String key, int progress) {
        setProgressAndStatus(key, progress, null);
    }

    /** Sets the progress, and the state unless it is null */
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        CacheItem.CacheState changed = null;
        Map<String, CacheItem> dropped;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && (item.progress != progress || (state != null && item.state != state))) {
                item.progress = progress;
                if (state != null) item.state = state;
                changed = item.state;
            }
            dropped = trim();
        }
        deleteFiles(dropped);
        notifyChanged(key, changed);
    }

    /**
     * Records a finished download without telling the listeners: the updater uses it on a map
     * that is not the service's current one.
     */
    void recordDownloaded(String key, String path) {
        Map<String, CacheItem> dropped;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) return;
            File file = new File(path);
            item.filePath = same(file.getParent(), getCacheDirectory()) ? file.getName() : path;
            item.cached = true;
            item.state = CacheItem.CacheState.DOWNLOADED;
            items.remove(key);
            items.put(key, item);
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * Takes in the records of other; other's record wins for a key both hold, except that a record
     * with a downloaded file is not replaced by one without (its file would be lost track of).
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this || this == EMPTY) return;
        LinkedHashMap<String, CacheItem> theirs = other.snapshot();
        Map<String, CacheItem> dropped;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || e.getValue().cached || !mine.cached) {
                    items.remove(e.getKey());
                    items.put(e.getKey(), e.getValue());
                }
            }
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), e.getValue().copy());
        }
        return copy;
    }

    /** key's record, made when missing; null for no key and on EMPTY. Call with the lock held. */
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0 || this == EMPTY) return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /** Drops the oldest records past maxSize and returns them. Call with the lock held. */
    private Map<String, CacheItem> trim() {
        Map<String, CacheItem> dropped = new LinkedHashMap<>();
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            dropped.put(eldest.getKey(), eldest.getValue());
        }
        return dropped;
    }

    /** Deletes the files of dropped records and reports each to the DeleteListener of that time */
    private void deleteFiles(Map<String, CacheItem> dropped) {
        for (Map.Entry<String, CacheItem> e : dropped.entrySet()) {
            final String key = e.getKey();
            final String path = resolve(e.getValue().filePath);
            if (path.length() == 0 || !new File(path).exists()) continue;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        CacheApi.CacheListener listener = changeListener;
        if (state != null && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Writes the records as JSON, through a temporary file so a reader never sees half of it */
    void write(File file) throws IOException {
        JSONObject root = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, CacheItem> e : snapshot().entrySet()) {
                CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                o.put("key", e.getKey());
                o.put("cached", item.cached);
                o.put("state", item.state.name());
                o.put("filePath", item.filePath);
                o.put("progress", item.progress);
                list.put(o);
            }
            root.put("items", list);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(root.toString().getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot rename " + tmp + " to " + file);
        }
    }

    /**
     * Reads a map written by write(). A download cannot outlive the process that ran it, so a
     * record read as DOWNLOADING is QUEUED again.
     */
    static AudioCacheMap read(File file, int maxSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        Map<String, CacheItem> dropped;
        try {
            JSONArray list = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            synchronized (map) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    CacheItem item = map.obtain(o.getString("key"));
                    if (item == null) continue;
                    item.cached = o.optBoolean("cached");
                    item.state = stateOf(o.optString("state"));
                    if (item.state == CacheItem.CacheState.DOWNLOADING) {
                        item.state = CacheItem.CacheState.QUEUED;
                    }
                    item.filePath = o.optString("filePath", "");
                    item.progress = o.optInt("progress");
                }
                dropped = map.trim();
            }
        } catch (JSONException e) {
            throw new IOException("Bad cache file " + file.getName() + ": " + e.getMessage());
        }
        map.deleteFiles(dropped);
        return map;
    }

    private static CacheItem.CacheState stateOf(String name) {
        try {
            return CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.CacheState.NONE;
        }
    }
}

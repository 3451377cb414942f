/*
 * Holds one cache file's items in a LinkedHashMap kept in access order: obtain creates an item for
 * an unknown key on first write, so setters never need a prior entry, while readers such as
 * getItem fall back to CacheItem.empty() without adding one. Each put can trigger
 * removeEldestEntry, which drops the least recently used item and deletes its file. write and read
 * round-trip the items as a JSON array, eldest first, and merge copies across the items another
 * map has that this one lacks.
 */
package com.calvira.djsiulakimilakuoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline copies of one cache file, keyed by track URL, the most recently used last. Past
 * maxEntries the eldest item goes and its cached file is deleted. Players on the main thread and
 * the saver, loader and updater services on their worker threads share a map, so every access
 * locks it.
 */
public class AudioCacheMap {

    /**
     * Called from removeEldestEntry, on the thread of the put that overflowed the map; success is
     * the result of File.delete.
     */
    public interface DeleteCallback {
        void onDelete(String key, String filePath, boolean success);
    }

    /** Stands for no map; it holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, so a listener set on one thread is seen by the worker threads without taking the
     * map's lock; each is read once into a local before it is called.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteListener;

    /**
     * With 0, as in EMPTY, every put is undone at once: the size becomes 1, which exceeds 0, so
     * the new item is evicted.
     */
    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, DeleteCallback deleteListener)
    {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // Access order: get and put move a key to the end, so the head is the least recently used,
        // while containsKey and iteration do not move it. With maxEntries 2 holding A then B, a
        // get of A and then a put of C evict B.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a cached item with a non-empty path has a file to delete, and only then is
                // the callback told.
                if (item.cached && item.path.length() > 0) {
                    boolean success = new File(item.path).delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteListener;
                    if (callback != null) callback.onDelete(eldest.getKey(), item.path, success);
                }
                // The item is dropped even when its file could not be deleted.
                return true;
            }
        };
    }

    /**
     * Callers hold the lock, except read, which fills a map no other thread has yet; the put can
     * evict the eldest item.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsEntry(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key answers false without adding an item.
        return item != null && item.cached;
    }

    public synchronized void setFlag(String key, boolean cached)
    {
        obtain(key).cached = cached;
    }

    /** Tells the status listener when the status changes. */
    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        // Compared and set under the lock; the listener is called after the lock is released, and
        // only when the status really changed.
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.CacheStatus status)
    {
        // Progress goes in first, so a listener told of the new status already finds the new
        // progress on the item.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    public CacheItem.CacheStatus getStatus(String key)
    {
        // For an unknown key this is the status of CacheItem.empty(); the lookup through get also
        // makes a known key the most recently used.
        return getItem(key).status;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized void setPath(String key, String path)
    {
        obtain(key).path = path;
    }

    /** The item's file, or "" when it has none. */
    public String getPath(String key)
    {
        return getItem(key).path;
    }

    /** A file for the key's download in {@link #getDirectory()}, named from the URL. */
    public String createPath(String key)
    {
        return new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /** The key itself, the key of the item whose file this is, or "". */
    public synchronized String getKey(String keyOrPath)
    {
        // A key is tried first; otherwise the items are scanned eldest first and the first one
        // whose path matches wins.
        if (items.containsKey(keyOrPath)) {
            return keyOrPath;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(keyOrPath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** This app's folder in the public Music directory. */
    public String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "djsiulakimilakuoffline").getAbsolutePath();
    }

    /**
     * A copy taken under the lock, so callers can iterate without holding it; the CacheItem values
     * in it are the map's own objects.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries()
    {
        return new ArrayList<>(items.entrySet());
    }

    /** Takes the other map's items that this map lacks. */
    public void merge(AudioCacheMap other)
    {
        // The other map's snapshot is taken before this map's lock, so the two locks are never
        // held together.
        List<Map.Entry<String, CacheItem>> others = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others) {
                if (!items.containsKey(entry.getKey())) {
                    // The same CacheItem object is shared, so later changes through either map
                    // show in both; each put may evict under this map's maxEntries.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the items, eldest first, as JSON. */
    public void write(OutputStream out) throws IOException
    {
        // Status goes out by enum name, which read turns back with valueOf.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // Wrapped so that callers handle only IOException.
            throw new IOException(e);
        }
        // Flushed but not closed; the caller owns the stream.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(array.toString());
        writer.flush();
    }

    /** Reads a map that {@link #write} wrote. */
    public static AudioCacheMap read(InputStream in, int maxEntries) throws IOException
    {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // write puts the whole array on one line, with any newline inside a string escaped, so
        // joining lines without separators loses nothing.
        for (String line; (line = reader.readLine()) != null; ) {
            text.append(line);
        }
        // Items are added eldest first, so the access order matches the file. A file with more
        // items than maxEntries loses its earliest ones while loading: 5 items with maxEntries 3
        // keep the last 3, and the dropped items' cached files are deleted.
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.obtain(json.getString("key"));
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                // An unknown status name makes valueOf throw IllegalArgumentException, and a
                // missing field makes the getters throw JSONException; both are reported below as
                // IOException.
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache", e);
        }
        return map;
    }
}

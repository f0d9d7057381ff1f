package com.renverix.Taylor.Swift;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, by URI. Past its capacity the least recently used item goes
 * out and its cached file is deleted. Every item's file lies in the one cache directory, named by
 * its URI. Saved as a JSON array of the items, least recently used first.
 */
public class AudioCacheMap {

    /** Told whether the file of an item that went out past the capacity was deleted. */
    public interface FileDeletionListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /** A map that keeps no item (capacity 0), for callers that must not hold a real one. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile FileDeletionListener fileDeletionListener;

    private final int capacity;
    /** In access order: the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    if (this.size() <= AudioCacheMap.this.capacity) {
                        return false;
                    }
                    AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
            };

    public AudioCacheMap(int capacity, FileDeletionListener fileDeletionListener) {
        this.capacity = capacity;
        this.fileDeletionListener = fileDeletionListener;
    }

    private void deleteFile(final String uri, CacheItem item) {
        final String path = this.getFilePath(uri);
        if (item.flag && new File(path).exists()) {
            new FileDeleter(new DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    FileDeletionListener listener = AudioCacheMap.this.fileDeletionListener;
                    if (listener != null) listener.onFileDeleted(uri, path, success);
                }
            }).execute(path);
        }
    }

    /** The URI's item, created READY when the map has none. */
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(uri, item);
        }
        return item;
    }

    /** The URI's item, or an empty one that the map does not keep. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isLoaded(String uri) {
        return this.items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        return this.getItem(uri).flag;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return this.getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        this.obtain(uri).status = status;
        StatusListener listener = this.statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    public synchronized void setFlag(String uri, boolean flag) {
        this.obtain(uri).flag = flag;
    }

    public synchronized void setProgress(String uri, int progress) {
        this.obtain(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        this.setProgress(uri, progress);
        this.setStatus(uri, status);
    }

    public synchronized String getPartialPath(String uri) {
        return this.getItem(uri).partialPath;
    }

    public synchronized void setPartialPath(String uri, String partialPath) {
        this.obtain(uri).partialPath = partialPath;
    }

    public String getCacheDirectory() {
        return new File(App.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /** The URI's file in the cache directory: a hash of the URI, then its last segment. */
    public String getFilePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(this.getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name)
                .getAbsolutePath();
    }

    /** A path beside the URI's file that no earlier call gave. */
    public String createPartialPath(String uri) {
        return this.getFilePath(uri) + "." + System.nanoTime() + ".part";
    }

    /** Puts the other map's items into this one; they replace items of the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items to the app's private file of that name. */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("uri", entry.getKey())
                            .put("status", item.status.name()).put("flag", item.flag)
                            .put("progress", item.progress).put("partialPath", item.partialPath));
                }
            }
        } catch (JSONException e) {
            throw new IOException("cannot write audio cache: " + filename, e);
        }
        PrivateFiles.write(context, filename, array.toString());
    }

    /**
     * Adds the items of the app's private file of that name. Throws FileNotFoundException when
     * there is no such file.
     */
    public void load(Context context, String filename) throws IOException {
        String text = PrivateFiles.read(context, filename);
        try {
            JSONArray array = new JSONArray(text);
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = this.obtain(json.getString("uri"));
                    item.status = CacheItem.Status.valueOf(json.getString("status"));
                    item.flag = json.getBoolean("flag");
                    item.progress = json.getInt("progress");
                    item.partialPath = json.getString("partialPath");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("not an audio cache: " + filename, e);
        }
    }
}

package com.dev.app.hamada.hilal;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records by source key (track URI): state, cached flag, file path and play position.
 * The screens' sync tasks reach it off the main thread, so every access is synchronized. Every
 * change is told to statusListener.
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        void onDeleteResult(String cacheKey, String fileName, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The app's own folder on external storage, where the downloaded tracks go. */
    private static final String DIRECTORY = "Android/data/com.dev.app.hamada.hilal/files/audio_cache";

    public PlaylistLoader.StatusListener statusListener;
    public FileDeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** True when the map holds an entry for the key. */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The file path of the key's entry. A key that is no entry but a file path itself (the screens
     * pass an entry's stored path) gives that path; anything else gives "".
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        return key != null && new File(key).isAbsolute() ? key : "";
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = entry(key);
        if (item.cached != cached) {
            item.cached = cached;
            changed(key, item);
        }
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        if (!item.fileName.equals(path)) {
            item.fileName = path;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * The file for a source: its last path segment, after a hash of the whole key so that two
     * sources with the same file name do not meet. For example "http://h/a/song.mp3" gives
     * "<directory>/5d1c2e9a_song.mp3".
     */
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            name += "_" + segment;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Folds the other map's entries into this one; the other's state and play position win. An
     * entry there without a file keeps the file this map knows. A file of this map that the other's
     * entry replaces with another file is deleted and reported to deleteCallback.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> from;
        synchronized (other) {
            from = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : from.entrySet()) {
            String key = e.getKey();
            CacheItem source = e.getValue();
            CacheItem item = entry(key);
            item.state = source.state;
            item.progress = source.progress;
            if (source.fileName.length() > 0) {
                if (item.fileName.length() > 0 && !item.fileName.equals(source.fileName)) {
                    deleteFile(key, item.fileName);
                }
                item.fileName = source.fileName;
                item.cached = source.cached;
            }
            changed(key, item);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                JSONObject entry = new JSONObject();
                entry.put("state", item.state.name());
                entry.put("cached", item.cached);
                entry.put("path", item.fileName);
                entry.put("progress", item.progress);
                json.put(e.getKey(), entry);
            }
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("path");
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.setStatus(key, item.state);
        }
    }

    private void deleteFile(final String key, final String path) {
        if (!new File(path).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }
}

package com.quavotix.mourad;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheItems of the audio cache, keyed by audio URL. It keeps at most size items and drops the
 * least recently used one past that, deleting its file. It is saved as the app's private file named
 * by the cache file name; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface AudioCacheMapDeleteListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int size;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    transient AudioCacheMapDeleteListener deleteListener;
    transient AudioCacheStatusListener statusListener;

    public AudioCacheMap(int size, AudioCacheMapDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the map saved as the private file filename; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    synchronized void write(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public String getPath(String key) {
        return getPath(getItem(key));
    }

    private String getPath(CacheItem item) {
        if (item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The folder downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The last path segment of key, reduced to safe characters, with a number added before the
     * extension while another key of the map holds that name.
     */
    public synchronized String generateFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String base = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() == 0) {
            base = "audio";
        }
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String extension = dot > 0 ? base.substring(dot) : "";
        String name = base;
        for (int n = 1; isNameTaken(name, key); n++) {
            name = stem + "_" + n + extension;
        }
        return name;
    }

    private boolean isNameTaken(String name, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Copies in every item of other; other's item wins where both hold a key.
     */
    public void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem from = entry.getValue();
                    CacheItem copy = CacheItem.empty();
                    copy.status = from.status;
                    copy.cached = from.cached;
                    copy.progress = from.progress;
                    copy.fileName = from.fileName;
                    items.put(entry.getKey(), copy);
                }
                trim();
            }
        }
    }

    /**
     * The item of key, added when missing.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used items past size, deleting the file of each cached one.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            if (entry.getValue().cached) {
                String filePath = getPath(entry.getValue());
                boolean deleted = new File(filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), filePath, deleted);
                }
            }
        }
    }
}

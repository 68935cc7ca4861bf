/*
 * Holds the per-URI records of an audio cache (file name, size, downloaded flag, state) in an
 * access-ordered LinkedHashMap, so lookups and puts move an entry to the youngest end and the size
 * cap evicts the least recently used one. Eviction hands the item's file to a FileDeleter and
 * reports to the DeleteListener, while the status setters call the StatusListener after releasing
 * the lock. Public accessors lock the map itself, and merge also locks the other map. writeTo and
 * readFrom carry the whole map to and from a JSON array file in that order.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by their source URI, in least recently used order. Past its
 * size the eldest item leaves the map, and its downloaded file is deleted.
 */
public class AudioCacheMap {

    /**
     * Called when the FileDeleter reports back for an evicted item, with its URI, full path and
     * whether the file was removed.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean succeeded);
    }

    /**
     * With size 0, every put makes the size 1, over the cap, so the new entry is evicted at once
     * and the map stays empty; setters then change a detached item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "audio_cache";

    /**
     * Both listeners are package-visible and may be set after construction; each is copied into a
     * local before use, so a concurrent change cannot null it between the check and the call.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Capacity 16 and load factor 0.75 are the usual defaults; true selects access order, so
        // get and put on a present key make that entry the youngest.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion. With maxSize 2, adding a third URI makes the size 3,
                // so the least recently used entry is removed and onEvicted sees it.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                onEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Runs inside the put that caused the eviction, so it holds the map's lock. Items never
     * downloaded, or with no file name, have nothing on disk and are dropped silently.
     */
    private void onEvicted(final String fromUri, CacheItem item) {
        if (!item.downloaded || item.fileName.length() == 0) {
            return;
        }
        final String path = getDirectory() + File.separator + item.fileName;
        // The listener is captured at eviction time, so setting deleteListener later does not
        // redirect this callback.
        final DeleteListener listener = deleteListener;
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onFileDeleted(boolean deleted) {
                if (listener != null) {
                    listener.onDeleteResult(fromUri, path, deleted);
                }
            }
        }).execute(path);
    }

    /**
     * The other map's items join this one; an item under the same URI is replaced.
     */
    synchronized void merge(AudioCacheMap other) {
        // This map is locked, then the other. putAll goes through put, so merged entries become
        // youngest in the other map's order, and entries beyond maxSize are evicted with their
        // files deleted.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * The lookup also marks the item as recently used.
     */
    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /**
     * The cache directory plus the item's file name, or "" when the item has no file name.
     */
    public synchronized String getItemPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + File.separator + item.fileName;
    }

    /**
     * Not synchronized itself, but getItemPath takes the lock; an item with no path gives ""
     * instead of a temp name.
     */
    public String getTempPath(String fromUri) {
        String path = getItemPath(fromUri);
        return path.length() > 0 ? FileDownloader.tempPath(path) : "";
    }

    /**
     * Rebuilt on each call from the context that AudioplayerApplication stored, so it needs that
     * application's onCreate to have run.
     */
    public String getDirectory() {
        return new File(AudioplayerApplication.getContext().getFilesDir(), DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * The SHA-1 of the URI in hex, so the name is the same for a URI and differs between URIs,
     * followed by the URI's own extension.
     */
    public String generateFileName(String fromUri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives 40
            // characters; a URI ending in song.mp3 gives those 40 digits plus ".mp3".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Java requires every platform to provide SHA-1, so a missing algorithm is raised as
            // an unchecked state error.
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    /**
     * Callers hold the lock. Adding an item can evict another, and in a map with maxSize 0 the new
     * item itself is evicted, so the returned item may no longer be in the map.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        obtainItem(fromUri).fileName = fileName;
    }

    /**
     * An unknown URI gets CacheItem.emptyItem() instead of null and is not added.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.emptyItem();
    }

    /**
     * containsKey does not change the access order, unlike the other lookups.
     */
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized void setItemSize(String fromUri, int size) {
        obtainItem(fromUri).size = size;
    }

    /**
     * The state is set under the lock, but the listener is called after it is released, so the
     * listener never runs while this map is locked.
     */
    public void setItemStatus(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            obtainItem(fromUri).state = state;
        }
        notifyStatus(fromUri, state);
    }

    public void setItemState(String fromUri, int size, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtainItem(fromUri);
            item.size = size;
            item.state = state;
        }
        notifyStatus(fromUri, state);
    }

    private void notifyStatus(String fromUri, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized void setItemDownloaded(String fromUri, boolean downloaded) {
        obtainItem(fromUri).downloaded = downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /**
     * Writes the items as JSON, eldest first, so that reading them back keeps their order.
     */
    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // entrySet iterates in access order, least recently used first; the loop itself does
            // not reorder entries.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("size", item.size)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is overwritten in full, and try-with-resources closes the stream even when the
        // write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items of a file that writeTo wrote. A missing file throws FileNotFoundException.
     */
    synchronized void readFrom(File file) throws IOException {
        // The buffer is sized from the file length, and the loop repeats because one read may
        // return fewer bytes than asked; it stops when the buffer is full or the stream ends.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int count;
            while (offset < bytes.length && (count = in.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += count;
            }
        }
        try {
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.size = object.getInt("size");
                item.downloaded = object.getBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                // Items are added in saved order, so the eldest come first again; an existing URI
                // is replaced, and past maxSize the eldest are evicted.
                items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Bad JSON, a missing key and an unknown state name all become IOException; items
            // added before the failing entry stay in the map.
            throw new IOException(e);
        }
    }
}

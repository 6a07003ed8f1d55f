/*
 * Records live in a ConcurrentHashMap keyed by uri. obtain creates a record on demand, so every
 * setter also works for unknown uris, whereas getItem hands back a placeholder without adding one.
 * setSaved(true) runs trim, which adds up the sizes of the files on disk and deletes the oldest
 * through FileDeleteTask; the asynchronous result then resets the record to READY and reaches
 * deleteCallback. save and load share one binary layout: a count, then for each record its uri,
 * saved flag, state name, file name and size.
 */
package com.ralsavia;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of the downloaded tracks, by uri. The files live in getDirectory(); each
 * record keeps its file's name there. When a newly saved file takes the saved files past
 * maxMBytes, the oldest other saved files are deleted and each deletion is reported to
 * deleteCallback.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String uri, String path, boolean fileDeleted);
    }

    /**
     * A single shared instance. It is built with the no-argument constructor, so its limit comes
     * from AudioCacheService.getMaxCacheSize().
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A download is written to its path plus this suffix and renamed when complete.
     */
    static final String TEMP_SUFFIX = ".tmp";

    /**
     * Notified by setState only when a state actually changes.
     */
    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int maxMBytes;
    /**
     * ConcurrentHashMap lets trim and save iterate while other threads add records, without
     * ConcurrentModificationException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getMaxCacheSize(), null);
    }

    public AudioCacheMap(int maxMBytes, DeleteCallback deleteCallback) {
        this.maxMBytes = maxMBytes;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the stored record itself, so any field written on the result is kept.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * other's records replace the ones here with the same uri.
     */
    public void merge(AudioCacheMap other) {
        // The CacheItem objects are put in by reference, so afterwards both maps share them.
        items.putAll(other.items);
    }

    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The placeholder is not stored in this map, so writing to it does not add a record.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * The setters add a record for a uri that has none.
     */
    public void setState(String uri, CacheItem.CacheItemState state) {
        CacheItem item = obtain(uri);
        // Setting the same state twice notifies only once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    public void setSaved(String uri, boolean saved) {
        obtain(uri).saved = saved;
        if (saved) {
            // keep is the uri just saved, so its file counts toward the total but is never picked
            // for deletion.
            trim(uri);
        }
    }

    public boolean isCached(String uri) {
        return getItem(uri).saved;
    }

    /**
     * The external files directory of the app, from the application context the services set on
     * NetworkChecker.
     */
    public String getDirectory() {
        // NetworkChecker.context is static, and it must be set before any path is built here.
        return new File(NetworkChecker.context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * For a uri with a record this is the path of its file, or "" before a path is set. Any other
     * key is taken as a file name in the cache directory.
     */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // For example, "a.mp3" with no record resolves to "a.mp3" inside the cache directory.
            return new File(getDirectory(), key).getPath();
        }
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public String getTempPath(String uri) {
        return getFilePath(uri) + TEMP_SUFFIX;
    }

    /**
     * The same uri always gives the same path: the uri's hash, plus the extension of its last path
     * segment.
     */
    public String createPath(String uri) {
        // Example: for ".../show.mp3" the last segment is "show.mp3", so the name is the hex hash
        // plus ".mp3". Requiring the dot at an index above 0 gives no extension for a segment such
        // as "file" or ".mp3".
        String name = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        if (name != null && name.lastIndexOf('.') > 0) {
            extension = name.substring(name.lastIndexOf('.'));
        }
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + extension).getPath();
    }

    /**
     * Only the file's name is kept; path must lie in the cache directory.
     */
    public void setPath(String uri, String path) {
        // getName drops the directory, and getFilePath rebuilds the path from getDirectory. A path
        // outside the cache directory would therefore be read back as if it were inside it.
        obtain(uri).fileName = new File(path).getName();
    }

    public void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public void setSizeAndState(String uri, int size, CacheItem.CacheItemState state) {
        setSize(uri, size);
        setState(uri, state);
    }

    /**
     * While the saved files take more than maxMBytes, the least recently written one other than
     * keep's is unmarked and deleted.
     */
    private void trim(String keep) {
        // Sizes come from the files on disk, not from the size field. A missing file has length 0,
        // so it adds nothing.
        long total = 0;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().saved) {
                total += new File(getFilePath(entry.getKey())).length();
            }
        }
        // 1024L keeps the product a long. Example with a 1 MB limit (1048576 bytes): saved files
        // of 614400 and 512000 bytes plus a new 409600-byte one total 1536000. Dropping the older
        // of the first two (614400) leaves 921600, and the loop ends.
        while (total > maxMBytes * 1024L * 1024L) {
            String oldest = null;
            File oldestFile = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                File file = new File(getFilePath(entry.getKey()));
                if (entry.getValue().saved && !entry.getKey().equals(keep)
                        && (oldestFile == null || file.lastModified() < oldestFile.lastModified())) {
                    oldest = entry.getKey();
                    oldestFile = file;
                }
            }
            // When only keep's file is left, the loop stops even if that file alone is over the
            // limit.
            if (oldest == null) {
                break;
            }
            // The total is reduced right away, without waiting for the asynchronous delete, so the
            // loop can end.
            total -= oldestFile.length();
            delete(oldest, oldestFile.getPath());
        }
    }

    private void delete(final String uri, final String path) {
        // saved is cleared before the delete runs, so later passes of trim skip this record and
        // isCached stops reporting it. A failed delete leaves it unsaved too.
        items.get(uri).saved = false;
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    setState(uri, CacheItem.CacheItemState.READY);
                }
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(uri, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * Writes the records to the app-private file filename. Once cancelable is cancelled, nothing
     * is written.
     */
    public void save(Context context, String filename, Cancelable cancelable) throws IOException {
        // The snapshot fixes the record set, so the count written first matches the number of
        // records written after it even if items changes meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            // Returning here comes before the file is opened, so an existing file keeps its
            // previous contents.
            if (cancelable.isCancelled()) {
                return;
            }
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.saved);
            out.writeUTF(item.state.name());
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
        }
        // The whole payload is built in memory and then written to the file in one go.
        try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }

    /**
     * Adds the records of the app-private file filename, stopping once cancelable is cancelled.
     * A missing file throws FileNotFoundException.
     */
    public void load(Context context, String filename, Cancelable cancelable) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int count = in.readInt();
            // A cancelled load stops between records, leaving those read so far in this map.
            // AudioCacheLoader then does not register it.
            for (int i = 0; i < count && !cancelable.isCancelled(); i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.saved = in.readBoolean();
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.size = in.readInt();
                items.put(uri, item);
            }
        }
    }
}

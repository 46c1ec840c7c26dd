/*
 * Keeps per-URI cache entries in a concurrent map and can persist them. setState, setMerged,
 * setProgress and setPath create an entry on first use through track. Readers get a blank
 * CacheItem for unknown URIs, so callers never see null. allocatePath picks file paths that no
 * other URI holds. mergeFrom folds another map in and deletes a file the other map kept for the
 * same URI at a different path. save and load use one binary format: an int count, then per entry
 * the key, state name, merged flag, progress and path.
 */
package com.melroto.amin;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each URI to its CacheItem. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write it
 * to and read it from a private file.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String filename, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Read once into a local before use, so setting it to null from another thread between the
     * check and the call cannot cause a NullPointerException.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile PlaylistLoader.StatusListener statusListener;

    /**
     * A concurrent map, because the loader, updater and saver services and listeners may touch the
     * map from different threads.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    public boolean isTracked(final String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    /**
     * An untracked URI gives CacheItem.empty().
     */
    public CacheItem getItem(final String uri)
    {
        final CacheItem item = uri != null ? items.get(uri) : null;
        // The blank item is new on each call, so changing it has no effect on the map.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem track(final String uri)
    {
        // Finds or creates the entry. Every setter goes through here, so setting any one field
        // makes the URI tracked.
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setState(final String uri, final CacheItem.CacheState state)
    {
        track(uri).state = state;
        // Copied to a local for the same reason as deleteCallback. The listener is told after the
        // new state is stored.
        final PlaylistLoader.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(uri, state);
        }
    }

    public void setMerged(final String uri, final boolean merged)
    {
        track(uri).merged = merged;
    }

    public void setProgress(final String uri, final int progress)
    {
        track(uri).progress = progress;
    }

    public void setPath(final String uri, final String path)
    {
        track(uri).path = path;
    }

    public String getFilePath(final String uri)
    {
        return getItem(uri).path;
    }

    /**
     * Tracked and merged. The path may still be empty.
     */
    public boolean hasCachedEntry(final String uri)
    {
        // Only the merged flag is checked, so an entry can report true while its path is still "".
        return getItem(uri).merged;
    }

    /**
     * The app's own audio cache folder on external storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.melroto.amin/cache/audio").getPath();
    }

    /**
     * A path in getDirectory(), named after the URI, that no other entry uses.
     */
    public String allocatePath(final String uri)
    {
        // The URI's last path segment becomes the file name.
        final String name = new File(uri).getName();
        String path = new File(getDirectory(), name).getPath();
        // For example, if another URI already holds cache/audio/song.mp3, the loop tries
        // 1_song.mp3, then 2_song.mp3, and so on. A path held only by this same URI does not
        // count, so asking again for a URI returns the path it already has.
        for (int n = 1; isUsedByOther(uri, path); n++)
        {
            path = new File(getDirectory(), n + "_" + name).getPath();
        }
        return path;
    }

    private boolean isUsedByOther(final String uri, final String path)
    {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            // Each try scans every entry, so the cost grows with both the map size and the number
            // of name clashes.
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a copy of each entry of other that this map lacks. Where both hold a file for the same
     * URI at different paths, the other's file is deleted and deleteCallback told the result.
     */
    public void mergeFrom(final AudioCacheMap other)
    {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            final String uri = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem mine = items.get(uri);
            if (mine == null)
            {
                // Fields are copied into a separate CacheItem, so later changes to other do not
                // show up here.
                final CacheItem copy = track(uri);
                copy.state = theirs.state;
                copy.merged = theirs.merged;
                copy.progress = theirs.progress;
                copy.path = theirs.path;
            }
            else if (mine.path.length() > 0 && theirs.path.length() > 0 && !mine.path.equals(theirs.path))
            {
                final File file = new File(theirs.path);
                if (file.exists())
                {
                    // The callback fires only when the file existed, and reports whether the
                    // delete worked.
                    final boolean deleted = file.delete();
                    final DeleteCallback callback = deleteCallback;
                    if (callback != null)
                    {
                        callback.onDeleteResult(uri, theirs.path, deleted);
                    }
                }
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    public void save(final Context context, final String filename) throws IOException
    {
        // The snapshot makes the count written equal the entries that follow, even if another
        // thread changes the map during the write.
        final Map<String, CacheItem> snapshot = new HashMap<>(items);
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(snapshot.size());
            for (final Map.Entry<String, CacheItem> entry : snapshot.entrySet())
            {
                final CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes, so
                // very long keys or paths cannot be saved.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.merged);
                out.writeInt(item.progress);
                out.writeUTF(item.path);
            }
        }
        finally
        {
            // Closing flushes the buffered stream. MODE_PRIVATE replaces the old file contents.
            out.close();
        }
    }

    /**
     * Adds the entries of the app's private file of that name. A missing file throws
     * FileNotFoundException; an unknown state name throws IllegalArgumentException.
     */
    public void load(final Context context, final String filename) throws IOException
    {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)));
        try
        {
            // A zero or negative count reads no entries.
            for (int n = in.readInt(); n > 0; n--)
            {
                // track reuses entries that already exist. Loading into a non-empty map overwrites
                // those URIs and keeps the others, and entries read before a failure stay in the
                // map.
                final CacheItem item = track(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.merged = in.readBoolean();
                item.progress = in.readInt();
                item.path = in.readUTF();
            }
        }
        finally
        {
            in.close();
        }
    }
}

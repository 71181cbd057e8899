/*
 * Holds the directory for cached responses and writes each CacheEntry into its own file there as a
 * serialized Java object. setDirectory creates the directory and replaces the static instance.
 * getFileCache returns null until setDirectory has run.
 */
package in.redbus.networkmodule;

import android.util.Log;

import cache.CacheEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * The response file cache: one file per cached response. There is none until the network module
 * is initialized with an application.
 */
public class FileCacheProvider {
    private static FileCacheProvider fileCache;
    private final File directory;

    private FileCacheProvider(File directory) {
        this.directory = directory;
    }

    public static FileCacheProvider getFileCache() {
        return fileCache;
    }

    static void setDirectory(File directory) {
        directory.mkdirs();
        fileCache = new FileCacheProvider(directory);
    }

    public File getDirectory() {
        return directory;
    }

    public void put(String name, CacheEntry entry, File directory) {
        // Writes into the directory passed in, not the stored one, and overwrites any file of that
        // name. An IOException is only logged, and the entry is not cached.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory, name)))) {
            out.writeObject(entry);
        } catch (IOException e) {
            Log.w("FileCacheProvider", "Could not cache " + name, e);
        }
    }
}

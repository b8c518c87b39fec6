/*
 * Persists function and block tables through a FileStore using a serializer, and loads them back
 * once, memoizing the result until clear or write resets it. Whether the cache is present is
 * judged by the functions file alone. When that file is missing, load returns empty maps;
 * otherwise it reads the functions file, then the blocks file. Write replaces both files,
 * functions first.
 */
package obrilia;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedMap;

public class MethodCache {
    private static final String FUNCTIONS_FILE_NAME = "cached_functions.txt";
    private static final String BLOCKS_FILE_NAME = "cached_blocks.txt";

    final FileStore storage;
    private final InfoSerializer serializer;

    /**
     * Memoized result of load; null means the next load reads storage again.
     */
    private MethodCacheData cachedData;

    public MethodCache(FileStore storage, InfoSerializer serializer) {
        this.storage = Objects.requireNonNull(storage);
        this.serializer = serializer;
    }

    public void clear() {
        if (storage.exists(FUNCTIONS_FILE_NAME)) {
            storage.delete(FUNCTIONS_FILE_NAME);
            // Reset only when the functions file existed. The blocks file is left in place, but
            // isAbsent then reports true, so load yields empty maps.
            cachedData = null;
        }
    }

    public boolean isAbsent() {
        return !storage.exists(FUNCTIONS_FILE_NAME);
    }

    public void write(SortedMap blocks, SortedMap functions) {
        // Dropped before writing, so a later load rereads storage even if either write below
        // fails.
        cachedData = null;

        try (BufferedOutputStream output = new BufferedOutputStream(storage.openOutput(FUNCTIONS_FILE_NAME))) {
            serializer.writeFunctionInfos(functions, output);
        } catch(IOException e) {
            throw new RuntimeException("Failed to write method cache", e);
        }

        try (BufferedOutputStream output = new BufferedOutputStream(storage.openOutput(BLOCKS_FILE_NAME))) {
            serializer.writeBlockInfos(blocks , output);
        } catch(IOException e) {
            throw new RuntimeException("Failed to write method cache", e);
        }
    }

    public MethodCacheData load() {
        if (cachedData != null) {
            return cachedData;
        }

        if (isAbsent()) {
            // Empty data is memoized too, so later loads keep returning empty maps until clear or
            // write resets the cache, even if the files appear.
            cachedData = new MethodCacheData(this, Collections.emptySortedMap(), Collections.emptySortedMap());
            return cachedData;
        }

        try (InputStream input = storage.openInput(FUNCTIONS_FILE_NAME)) {
            SortedMap functionInfos = serializer.readFunctionInfos(input);
            // Nested so the blocks stream is closed before the functions stream. An IOException
            // from either stream is rethrown unchecked.
            try(InputStream blocksInput = storage.openInput(BLOCKS_FILE_NAME)) {
                SortedMap blocks = serializer.readBlockInfos(blocksInput);
                cachedData = new MethodCacheData(this, functionInfos, blocks);
            }
        } catch(IOException e) {
            throw new RuntimeException("Failed to read method cache", e);
        }

        return cachedData;
    }
}

/*
 * Copies raw blocks out of the client's block stores into numbered folders under ./data, one file
 * per block. exportCache exports either one cache or caches 0 through 5 in turn, mapping each
 * number to a store through GameCache.legacyToCacheId. It keeps reading blocks by rising index
 * until a read returns null after 250 null reads have built up in that cache. readFileBytes is a
 * separate helper that loads a whole file into memory.
 */
package com.alrevia.xyren.client.util.fileio;

import com.alrevia.xyren.client.io.cache.BlockStore;
import com.alrevia.xyren.client.io.cache.GameCache;
import com.alrevia.xyren.client.model.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class CacheExporter {

    /**
     * Sizes the buffer from the file length and fills it with one read call; a missing file or any
     * other exception yields null rather than an exception.
     */
    public static byte[] readFileBytes(String fileName) {
        try {
            File file = new File(fileName);
            byte[] bytes = new byte[(int) file.length()];

            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    public static void exportCache(Client scene, int selected_cache) {
        // A selection of -1 exports caches 0 through 5 inclusive; any other value exports only
        // that cache, for example 3 gives start and end both 3.
        int startCache = (selected_cache == -1) ? 0 : selected_cache;
        int endCache = (selected_cache == -1) ? 5 : selected_cache;
        for (int i = startCache; i <= endCache; i++) {
            int true_idx = GameCache.legacyToCacheId(i);
            BlockStore store = scene.caches[true_idx];
            int index = 0;
            byte[] data = null;
            String path = "./data/" + i + "/";
            File outDir = new File(path);
            // Counts null reads for this cache and is never reset, so gaps of missing blocks are
            // skipped until 250 nulls in total have been seen, after which the next null ends the
            // loop.
            int delay = 0;
            if (!outDir.exists())
                outDir.mkdirs();
            System.out.print("Writing " + i + "...");
            // The index advances in the condition itself, so an empty slot is still stepped over
            // before the continue.
            while ((data = store.readBlock(index++)) != null || delay < 250) {
                if (data == null) {
                    delay++;
                    continue;
                }
                try {
                    // index was already advanced past the block just read. Caches 0 and 5 name
                    // files by the block's own index, as the server does, other caches by index
                    // plus one: block 0 is "0" in cache 0 and "1" in cache 2.
                    int arcHash = index;
                    if (i == 0 || i == 5)
                        arcHash--;
                    RandomAccessFile rawFile = new RandomAccessFile(path + "" + arcHash, "rw");
                    // A file that already has content is left untouched; only new or empty files
                    // receive the block.
                    if (rawFile.length() <= 0)
                        rawFile.write(data);
                    rawFile.close();
                } catch (Exception ioe) {
                    // A failure on one block is printed and the export goes on with the next
                    // index.
                    ioe.printStackTrace();
                }
            }
            System.out.println(" done.");
        }
    }

}

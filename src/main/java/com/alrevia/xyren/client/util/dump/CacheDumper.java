/*
 * Dumps the raw files of the client's cache archives into numbered folders under ./data, one
 * folder per cache index. For each index, dumpCacheFiles asks ArchiveIds for the archive slot,
 * then reads file numbers upward from 0 through client.archives. Each non-null file is written to
 * a file named by its number. Files that already exist with content are left untouched.
 * readFileBytes is a separate helper that reads a whole file into memory and returns null on any
 * exception.
 */
package com.alrevia.xyren.client.util.dump;

import com.alrevia.xyren.client.io.cache.ArchiveIds;
import com.alrevia.xyren.client.io.cache.CacheArchive;
import com.alrevia.xyren.client.model.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class CacheDumper {

	public static byte[] readFileBytes(String filename) {
		try {
			File file = new File(filename);
			// The buffer is sized from the file length cast to int, so one call handles files up
			// to Integer.MAX_VALUE bytes.
			byte[] data = new byte[(int) file.length()];
			FileInputStream f = new FileInputStream(file);
			f.read(data);
			f.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void dumpCacheFiles(Client client, int cacheIndex) {
		
		// The default range is 0..5 inclusive; any cacheIndex other than -1 narrows it to that
		// single index.
		int startIndex = 0;
		int endIndex = 5;
				
		if(cacheIndex != -1) {
			startIndex = cacheIndex;
			endIndex = cacheIndex;
		}
		for(int j = startIndex; j <= endIndex; j++) {
			
			int dataDir = ArchiveIds.archiveFor(j);
			
			CacheArchive archive = client.archives[dataDir];
			
			int fileNum = 0;
			byte[] fileData = null;
			String dumpPath = "./data/" + j + "/";
			File dir = new File(dumpPath);
			int nullCount = 0;
			
			if (!dir.exists())
				dir.mkdirs();

			System.out.print("Writing " + j + "...");

			// Keep going past gaps until 250 missing files have been seen
			while ((fileData = archive.getFile(fileNum++)) != null || nullCount < 250) {
				
				if(fileData == null) {
					nullCount++;
					continue;
				}
				try {
					// fileNum was already post-incremented, so the first file read (number 0) gets
					// id 1 here; index 0 subtracts one back so its names start at 0.
					int id = fileNum;
					
					if(j == 0)
						id--;
					
					RandomAccessFile out = new RandomAccessFile(dumpPath + ""+ id, "rw");

					// A file that already exists with length above zero is not rewritten.
					if (out.length() <= 0) {
						out.write(fileData);
					}
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println(" done.");
		}
	}
	
}

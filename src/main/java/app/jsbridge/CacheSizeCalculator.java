/*
 * Runs as a Runnable over the owner's directory and fills the ScanResult it shares with the owner.
 * The size and count totals are set only after every file's date has been stored.
 */
package app.jsbridge;

import java.io.File;

/**
 * Scans the cache directory and records its total size, file count and each file's last-modified date.
 */
public final class CacheSizeCalculator implements Runnable {
   public final DiskCache owner;
   public final DiskCache.ScanResult state;

   @Override
   public final void run () {
      File[] files = owner.directory.listFiles ();
      // listFiles returns null when the directory is missing or cannot be read, and then the
      // ScanResult is left unchanged.
      if (files != null) {
         int diskSize = 0;
         int fileCount = 0;
         for (File cachedFile : files) {
            diskSize += cachedFile.length ();
            fileCount += 1;
            state.lastUsageDates.put (cachedFile, cachedFile.lastModified ());
         }
         state.totalSize.set (diskSize);
         state.fileCount.set (fileCount);
      }
   }

   public CacheSizeCalculator(DiskCache owner, DiskCache.ScanResult state) {
      this.owner = owner;
      this.state = state;
   }
}

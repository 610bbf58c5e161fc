/*
 * Per-file cache state: the cached flag, download status, local path and position, starting as not
 * cached, NONE, an empty path and 0.
 */
package com.zenlelio.violinmusic;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {
   private static final CacheItem EMPTY = new CacheItem();

   boolean cached;
   DownloadStatus status = DownloadStatus.NONE;
   String path = "";
   int position;

   /**
    * The shared entry for a file the cache does not hold; never changed.
    */
   public static CacheItem empty() {
      return EMPTY;
   }
}

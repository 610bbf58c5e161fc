/*
 * Applies a FileDeleteTask result to one cache entry: success uncaches it, sets it READY and
 * broadcasts the deletion, and failure broadcasts an error naming the path.
 */
package com.zenlelio.violinmusic;

/**
 * Reports the end of a FileDeleteTask to the cache service.
 */
public class FileDeleteCallback {
   final AudioCacheService service;
   final String file;
   final String path;

   public FileDeleteCallback(AudioCacheService service, String file, String path) {
      this.service = service;
      this.file = file;
      this.path = path;
   }

   void onDeleted(boolean deleted) {
      if (deleted) {
         service.setCached(file, false);
         service.setStatus(file, DownloadStatus.READY);
         service.broadcastDeleted(file, path);
      } else {
         service.broadcastErrorMessage(file, "Unable to delete " + path);
      }
   }
}

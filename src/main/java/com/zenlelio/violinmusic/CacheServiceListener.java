/*
 * Forwards each file's status change straight to the AudioCacheService given at construction;
 * unlike CacheLoaderListener, it holds the service itself.
 */
package com.zenlelio.violinmusic;

/**
 * Passes the cache's status changes on as AudioCacheService broadcasts.
 */
public class CacheServiceListener implements AudioCacheListener {
   final AudioCacheService service;

   public CacheServiceListener(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onStatusChanged(String file, DownloadStatus status) {
      service.broadcastStatusChange(file, status);
   }
}

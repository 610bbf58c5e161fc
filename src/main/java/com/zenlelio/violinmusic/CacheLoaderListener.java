/*
 * Forwards each file's status change to the AudioCacheService held by the given
 * AudioCacheLoaderReceiver, which broadcasts it.
 */
package com.zenlelio.violinmusic;

/**
 * Listener of a cache that AudioCacheLoader loaded: its status changes go out as AudioCacheService
 * broadcasts.
 */
public class CacheLoaderListener implements AudioCacheListener {
   final AudioCacheLoaderReceiver receiver;

   public CacheLoaderListener(AudioCacheLoaderReceiver receiver) {
      this.receiver = receiver;
   }

   @Override
   public void onStatusChanged(String file, DownloadStatus status) {
      receiver.service.broadcastStatusChange(file, status);
   }
}

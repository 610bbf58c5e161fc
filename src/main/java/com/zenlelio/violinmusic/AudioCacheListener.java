/*
 * AudioCacheMap calls it from setStatus only when the stored status actually changes.
 */
package com.zenlelio.violinmusic;

/**
 * Told by an AudioCache when the download status of a file changes.
 */
public interface AudioCacheListener {
   void onStatusChanged(String file, DownloadStatus status);
}

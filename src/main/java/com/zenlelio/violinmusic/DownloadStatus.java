/*
 * Download states of a cache entry; CacheItem starts at NONE.
 */
package com.zenlelio.violinmusic;

public enum DownloadStatus {
   NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}

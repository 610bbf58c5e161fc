/*
 * AudioCacheMap implements it by creating an entry for a URI on the first setter call and
 * answering getters for unknown URIs with an empty item; setStatus is the call that reaches the
 * registered listener.
 */
package com.zenlelio.violinmusic;

/**
 * The download state of audio files, by URI: whether a copy is cached, where, its download status
 * and the playback position.
 */
public interface AudioCache {
   String assignFilePath(String file);

   String getCacheFolder();

   String getFileName(String file);

   String getFilePath(String file);

   DownloadStatus getStatus(String file);

   boolean isCached(String file);

   void setCached(String file, boolean cached);

   void setStatus(String file, DownloadStatus status);

   void setFilePath(String file, String path);

   void setPosition(String file, int position);

   boolean contains(String file);

   void setPositionAndStatus(String file, int position, DownloadStatus status);

   void setListener(AudioCacheListener listener);

   CacheItem getItem(String file);
}

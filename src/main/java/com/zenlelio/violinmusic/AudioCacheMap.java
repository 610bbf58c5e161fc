/*
 * Keeps one CacheItem per URI in a HashMap. Setters create the entry through entry, while getters
 * go through getItem and never add one, so contains reports only URIs that were set or loaded.
 * writeToParcel and CREATOR define the byte layout that AudioCacheSaver writes and
 * AudioCacheLoader reads back.
 */
package com.zenlelio.violinmusic;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * An AudioCache in memory. Downloaded files go under a folder of external storage; the map itself
 * is saved and loaded as a Parcelable.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
   public static final AudioCacheMap EMPTY = new AudioCacheMap();

   private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
   /**
    * Not written to the parcel, so a map read back through CREATOR has no listener until
    * setListener is called.
    */
   private AudioCacheListener listener;

   /**
    * Returns the stored item, first creating and storing an empty one for a new URI.
    */
   private CacheItem entry(String file) {
      CacheItem item = items.get(file);
      if (item == null) {
         item = new CacheItem();
         items.put(file, item);
      }
      return item;
   }

   @Override
   public String getCacheFolder() {
      return new File(Environment.getExternalStorageDirectory(), "com.zenlelio.violinmusic/cache").getPath();
   }

   /**
    * A path in the cache folder for the file at that URI, named after the URI.
    */
   @Override
   public String assignFilePath(String file) {
      return new File(getCacheFolder(), file.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
   }

   @Override
   public String getFileName(String file) {
      // Uses the path stored with setFilePath, not assignFilePath.
      return new File(getFilePath(file)).getName();
   }

   @Override
   public String getFilePath(String file) {
      return getItem(file).path;
   }

   @Override
   public DownloadStatus getStatus(String file) {
      return getItem(file).status;
   }

   @Override
   public boolean isCached(String file) {
      return getItem(file).cached;
   }

   @Override
   public void setCached(String file, boolean cached) {
      entry(file).cached = cached;
   }

   @Override
   public void setStatus(String file, DownloadStatus status) {
      CacheItem item = entry(file);
      // Setting the same status again does not call the listener; enum values are compared by
      // identity.
      if (item.status != status) {
         item.status = status;
         if (listener != null) {
            listener.onStatusChanged(file, status);
         }
      }
   }

   @Override
   public void setFilePath(String file, String path) {
      entry(file).path = path;
   }

   @Override
   public void setPosition(String file, int position) {
      entry(file).position = position;
   }

   @Override
   public boolean contains(String file) {
      return items.containsKey(file);
   }

   @Override
   public void setPositionAndStatus(String file, int position, DownloadStatus status) {
      // Position is stored first so a listener told of the new status already sees the new
      // position.
      setPosition(file, position);
      setStatus(file, status);
   }

   @Override
   public void setListener(AudioCacheListener listener) {
      this.listener = listener;
   }

   @Override
   public CacheItem getItem(String file) {
      CacheItem item = items.get(file);
      return item == null ? CacheItem.empty() : item;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Layout: entry count, then per entry the URI, cached as 0 or 1, status name, path and
      // position; createFromParcel must read the same fields in this order.
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
         CacheItem item = entry.getValue();
         out.writeString(entry.getKey());
         out.writeInt(item.cached ? 1 : 0);
         out.writeString(item.status.name());
         out.writeString(item.path);
         out.writeInt(item.position);
      }
   }

   public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
      @Override
      public AudioCacheMap createFromParcel(Parcel in) {
         AudioCacheMap map = new AudioCacheMap();
         // Reads exactly the count written first; an unknown status name makes valueOf throw.
         for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readString());
            item.cached = in.readInt() != 0;
            item.status = DownloadStatus.valueOf(in.readString());
            item.path = in.readString();
            item.position = in.readInt();
         }
         return map;
      }

      @Override
      public AudioCacheMap[] newArray(int size) {
         return new AudioCacheMap[size];
      }
   };
}

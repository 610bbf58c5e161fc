/*
 * Runs one background read per start command, turning the bytes that AudioCacheSaver wrote with
 * Parcel.marshall back into an AudioCacheMap, and replies by broadcast, which
 * AudioCacheLoaderReceiver matches by file name.
 */
package com.zenlelio.violinmusic;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the AudioCacheMap saved in FILENAME off the main thread and broadcasts LOADED with FILENAME
 * and AUDIO_CACHE, or ERROR. A file not saved yet loads as an empty cache.
 */
public class AudioCacheLoader extends Service {
   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      final String fileName = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
      new AsyncTask<Void, Void, AudioCacheMap>() {
         @Override
         protected AudioCacheMap doInBackground(Void... params) {
            File file = new File(getFilesDir(), fileName);
            // No file yet counts as a successful load of an empty cache, so LOADED is sent rather
            // than ERROR.
            if (!file.exists()) {
               return new AudioCacheMap();
            }
            Parcel parcel = Parcel.obtain();
            try {
               byte[] data = Files.readAllBytes(file.toPath());
               parcel.unmarshall(data, 0, data.length);
               // unmarshall leaves the read position at the end of the data; it must be rewound
               // before createFromParcel reads the entry count.
               parcel.setDataPosition(0);
               return AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
               e.printStackTrace();
               return null;
            } finally {
               // The pooled parcel is returned on every path, including after a successful read.
               parcel.recycle();
            }
         }

         @Override
         protected void onPostExecute(AudioCacheMap cache) {
            Intent result = new Intent(cache != null ? "com.zenlelio.violinmusic.AudioCacheLoader.broadcast.LOADED"
               : "com.zenlelio.violinmusic.AudioCacheLoader.broadcast.ERROR");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.zenlelio.violinmusic.extra.FILENAME", fileName);
            if (cache != null) {
               result.putExtra("com.zenlelio.violinmusic.extra.AUDIO_CACHE", cache);
            }
            sendBroadcast(result);
         }
      }.execute();
      return START_NOT_STICKY;
   }
}

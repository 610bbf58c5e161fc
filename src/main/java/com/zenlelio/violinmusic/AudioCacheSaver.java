/*
 * Flattens the map with writeToParcel into a Parcel and writes its marshalled bytes, the layout
 * AudioCacheLoader reads back, replacing any earlier file of that name.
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
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to FILENAME in the app's files folder off the
 * main thread, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {
   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      final AudioCacheMap cache = intent.getParcelableExtra("com.zenlelio.violinmusic.extra.AUDIO_CACHE");
      final String fileName = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
      new AsyncTask<Void, Void, Boolean>() {
         @Override
         protected Boolean doInBackground(Void... params) {
            // The parcel comes from a pool and is recycled on every path.
            Parcel parcel = Parcel.obtain();
            try {
               cache.writeToParcel(parcel, 0);
               Files.write(new File(getFilesDir(), fileName).toPath(), parcel.marshall());
               return true;
            } catch (IOException e) {
               e.printStackTrace();
               return false;
            } finally {
               parcel.recycle();
            }
         }

         @Override
         protected void onPostExecute(Boolean saved) {
            Intent result = new Intent(saved ? "com.zenlelio.violinmusic.AudioCacheSaver.broadcast.SAVED"
               : "com.zenlelio.violinmusic.AudioCacheSaver.broadcast.ERROR");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The file name is echoed so AudioCacheSaverReceiver can ignore replies for a save it
            // no longer waits on.
            result.putExtra("com.zenlelio.violinmusic.extra.FILENAME", fileName);
            sendBroadcast(result);
         }
      }.execute();
      return START_NOT_STICKY;
   }
}

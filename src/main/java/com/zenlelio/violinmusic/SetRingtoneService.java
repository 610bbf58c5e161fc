/*
 * Started with an audio item, its asset folder and a ringtone type as extras; onStartCommand
 * copies the track on a background task and, back on the main thread, sets the default and
 * broadcasts the result. setSound fills the MediaStore row first, then streams the bytes into it,
 * deleting the row if the copy fails.
 */
package com.zenlelio.violinmusic;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Adds a track to MediaStore in the shared Ringtones, Notifications or Alarms folder, copies it
 * there and makes it the default sound of that type; then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends Service {
   static final String PREFIX = "com.zenlelio.violinmusic.SetRingtoneService.";

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
      final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      new AsyncTask<Void, Void, Uri>() {
         @Override
         protected Uri doInBackground(Void... params) {
            try {
               return setSound(item, folder, type);
            } catch (IOException e) {
               e.printStackTrace();
               return null;
            }
         }

         @Override
         protected void onPostExecute(Uri uri) {
            // The default is set only for a stored sound, using the type it was filed under.
            if (uri != null) {
               RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, uri);
            }
            Intent result = new Intent(PREFIX + (uri != null ? "RINGTONE_SET" : "ERROR"));
            result.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(result);
         }
      }.execute();
      // The request is not redelivered if the process is killed, so the copy is not retried.
      return START_NOT_STICKY;
   }

   final Uri setSound(AudioItem item, String folder, int type) throws IOException {
      String uri = item.getUri();
      ContentValues values = new ContentValues();
      // The display name is the part after the last slash: "tracks/air.ogg" gives "air.ogg", and a
      // URI without a slash is used whole.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, uri.substring(uri.lastIndexOf('/') + 1));
      values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
      // Notification and alarm types get their own folders; every other type goes to Ringtones,
      // while each IS_ flag below is true only for its exact type.
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION
         ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
         : Environment.DIRECTORY_RINGTONES);
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      // Asset tracks open as folder/uri from the app's assets, others by fetching the URI; the
      // source opens before the row is inserted, so an unreachable source throws without leaving a
      // row.
      InputStream in = item.isAsset() ? getAssets().open(folder + "/" + uri) : new URL(uri).openStream();
      Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      OutputStream out = getContentResolver().openOutputStream(sound);
      try {
         byte[] buffer = new byte[8192];
         for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
         }
      } catch (IOException e) {
         // A failed copy deletes the half-written row before rethrowing, so doInBackground returns
         // null and ERROR is broadcast.
         getContentResolver().delete(sound, null, null);
         throw e;
      } finally {
         out.close();
         in.close();
      }
      return sound;
   }
}

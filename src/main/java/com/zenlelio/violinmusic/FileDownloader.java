/*
 * Runs HTTP downloads as a started, unbound service, with one AsyncTask per source URI.
 * onStartCommand either cancels the running task for FROM_URI or starts one, unless a task for
 * that URI is already running. The downloads map is touched only on the main thread, by
 * onStartCommand and the task callbacks, and holds at most one task per URI until that task
 * finishes or is cancelled. Every result broadcast echoes the request's FROM_URI, TO_PATH and
 * AUTOPLAY so that receivers can match it to their request.
 */
package com.zenlelio.violinmusic;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH off the main thread and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends Service {
   /**
    * Action prefix of the result broadcasts; the result name DOWNLOADING, DOWNLOADED, ERROR or
    * CANCELLED is appended to it.
    */
   static final String BROADCAST = "com.zenlelio.violinmusic.FileDownloader.broadcast.";
   /**
    * Prefix shared by all extras of both requests and results.
    */
   static final String EXTRA = "com.zenlelio.violinmusic.extra.";

   /**
    * Running downloads keyed by FROM_URI; onPostExecute or onCancelled removes an entry, which
    * frees the URI for a new request.
    */
   private final Map<String, Download> downloads = new HashMap<String, Download>();

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String from = intent.getStringExtra(EXTRA + "FROM_URI");
      Download running = downloads.get(from);
      if ("com.zenlelio.violinmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
         // A cancel for a URI with nothing running is ignored.
         if (running != null) {
            running.cancel(true);
         }
      } else if (running == null) {
         Download download = new Download(intent);
         downloads.put(from, download);
         // The thread pool executor lets downloads of different URIs run in parallel.
         download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
      // If the process is killed, the system does not recreate the service to redeliver these
      // requests.
      return START_NOT_STICKY;
   }

   /**
    * Builds a result broadcast from the request's extras; the error message extra is added only
    * when one is given.
    */
   private void broadcast(String name, Intent request, String errorMessage) {
      Intent intent = new Intent(BROADCAST + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
      intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
      // AUTOPLAY is passed through unchanged and becomes false when the request lacked it.
      intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
      if (errorMessage != null) {
         intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
      }
      sendBroadcast(intent);
   }

   /**
    * One download. The result is null on success, else the error message.
    */
   private final class Download extends AsyncTask<Void, Void, String> {
      final Intent request;

      Download(Intent request) {
         this.request = request;
      }

      @Override
      protected String doInBackground(Void... params) {
         File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
         // An existing file is kept unless OVERWRITE is set; the task then reports success without
         // contacting the server and without a DOWNLOADING broadcast.
         if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            return null;
         }
         HttpURLConnection connection = null;
         try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            // 15 s to connect and 30 s between reads; a timeout surfaces as an IOException and
            // ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
               connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an error message such as "HTTP 404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
               return "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Each refused type is matched as a prefix: refusing "text/" rejects a "text/html;
            // charset=utf-8" response.
            if (type != null && refused != null) {
               for (String mimeType : refused) {
                  if (type.startsWith(mimeType)) {
                     return "Unacceptable content type " + type;
                  }
               }
            }
            // Announces DOWNLOADING only after the status and content type have passed, just
            // before the body is read.
            publishProgress();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
               byte[] buffer = new byte[8192];
               // The cancel flag is checked between 8 KB chunks, so a cancelled task stops writing
               // after the current chunk.
               for (int read = in.read(buffer); read != -1 && !isCancelled(); read = in.read(buffer)) {
                  out.write(buffer, 0, read);
               }
            } finally {
               out.close();
               in.close();
            }
            // A cancelled download leaves no partial file; its returned null goes to onCancelled,
            // not onPostExecute.
            if (isCancelled()) {
               file.delete();
            }
            return null;
         } catch (IOException e) {
            // Any IOException removes the file at TO_PATH, whether it is partly written or an
            // earlier copy being overwritten, and the exception text becomes the error message.
            file.delete();
            return e.toString();
         } finally {
            if (connection != null) {
               connection.disconnect();
            }
         }
      }

      @Override
      protected void onProgressUpdate(Void... values) {
         broadcast("DOWNLOADING", request, null);
      }

      @Override
      protected void onPostExecute(String errorMessage) {
         // Removed before broadcasting, so a new request for this URI starts a fresh download.
         downloads.remove(request.getStringExtra(EXTRA + "FROM_URI"));
         broadcast(errorMessage == null ? "DOWNLOADED" : "ERROR", request, errorMessage);
      }

      @Override
      protected void onCancelled(String errorMessage) {
         downloads.remove(request.getStringExtra(EXTRA + "FROM_URI"));
         broadcast("CANCELLED", request, null);
      }
   }
}

/*
 * Runs as a PendingTask: doInBackground fetches and parses the status page, and onPostExecute
 * reports to the listener, calling onTrackInfo with the figures or onError for any failure.
 */
package com.zenlelio.violinmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page /7.html of a live stream's server.
 */
public class TrackInfoLoader extends PendingTask<String, StreamMetadata> {
   private final FetchTrackInfoListener listener;

   public TrackInfoLoader(FetchTrackInfoListener listener) {
      this.listener = listener;
   }

   @Override
   protected StreamMetadata doInBackground(String... uris) {
      HttpURLConnection connection = null;
      try {
         URL stream = new URL(uris[0]);
         // Only the protocol, host and port of the stream URI are kept, so a stream at port 8000
         // with path /live is asked for /7.html on that host and port; a URI without a port passes
         // -1, the protocol's default.
         connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
            .openConnection();
         // Both timeouts are ten seconds, so a server that does not answer ends in onError rather
         // than stalling the task.
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         // Shoutcast servers answer 7.html to browsers only.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         InputStream in = connection.getInputStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            body.write(buffer, 0, read);
         }
         in.close();
         return StreamMetadata.parse(body.toString("UTF-8"));
      } catch (IOException e) {
         // Network and I/O failures come back as null, as an unparsable page does, and so end in
         // onError.
         return null;
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   @Override
   protected void onPostExecute(StreamMetadata metadata) {
      if (metadata != null) {
         listener.onTrackInfo(metadata);
      } else {
         listener.onError();
      }
   }
}

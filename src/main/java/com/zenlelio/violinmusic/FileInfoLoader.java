/*
 * Opens the URL with MediaMetadataRetriever on a background thread, reads four tags and passes
 * them, or null on failure, to a FileInfoListener on the main thread. readTags and release take
 * the retriever as an argument and keep no state of their own.
 */
package com.zenlelio.violinmusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a file at a URL.
 */
public class FileInfoLoader extends PendingTask<String, String[]> {
   private final FileInfoListener listener;

   public FileInfoLoader(FileInfoListener listener) {
      this.listener = listener;
   }

   @Override
   protected String[] doInBackground(String... uris) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // The empty header map sends no extra HTTP headers.
         retriever.setDataSource(uris[0], new HashMap<String, String>());
         return readTags(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         // Released on success and failure alike.
         release(retriever);
      }
   }

   @Override
   protected void onPostExecute(String[] tags) {
      listener.onFileInfo(tags);
   }

   /**
    * Title, artist, album and year; an empty string for a tag the file lacks.
    */
   static String[] readTags(MediaMetadataRetriever retriever) {
      int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
         MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
      String[] tags = new String[keys.length];
      for (int i = 0; i < keys.length; i++) {
         String value = retriever.extractMetadata(keys[i]);
         // A missing tag becomes "", so callers can index and call length() on every entry without
         // null checks.
         tags[i] = value == null ? "" : value;
      }
      return tags;
   }

   static void release(MediaMetadataRetriever retriever) {
      try {
         retriever.release();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}

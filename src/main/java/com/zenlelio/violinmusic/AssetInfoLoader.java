/*
 * Reads the tags of one asset for a FileInfoListener: doInBackground opens the first descriptor in
 * a MediaMetadataRetriever and lets FileInfoLoader read and release it, and onPostExecute hands
 * the result over.
 */
package com.zenlelio.violinmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset.
 */
public class AssetInfoLoader extends PendingTask<AssetFileDescriptor, String[]> {
   private final FileInfoListener listener;

   public AssetInfoLoader(FileInfoListener listener) {
      this.listener = listener;
   }

   @Override
   protected String[] doInBackground(AssetFileDescriptor... descriptors) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         AssetFileDescriptor descriptor = descriptors[0];
         retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
         return FileInfoLoader.readTags(retriever);
      } catch (RuntimeException e) {
         // A data source the retriever rejects gives null tags rather than an error, and the
         // finally block still releases the retriever and closes the descriptor.
         return null;
      } finally {
         FileInfoLoader.release(retriever);
         try {
            descriptors[0].close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   protected void onPostExecute(String[] tags) {
      listener.onFileInfo(tags);
   }
}

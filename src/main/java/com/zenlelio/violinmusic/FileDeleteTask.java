/*
 * Deletes one file on a background thread and gives File.delete's result to a FileDeleteCallback
 * on the main thread.
 */
package com.zenlelio.violinmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
   private final FileDeleteCallback callback;

   public FileDeleteTask(FileDeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      // Only the first argument is deleted.
      return new File(paths[0]).delete();
   }

   @Override
   protected void onPostExecute(Boolean deleted) {
      callback.onDeleted(deleted);
   }
}

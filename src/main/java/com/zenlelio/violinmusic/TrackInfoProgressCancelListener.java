/*
 * Cancels any pending task with interruption allowed, then clears the task and item on the
 * activity; with no task pending it still clears both.
 */
package com.zenlelio.violinmusic;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog cancels the track info load, which then shows nothing.
 */
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
   final Audio128564 activity;

   public TrackInfoProgressCancelListener(Audio128564 activity) {
      this.activity = activity;
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      if (activity.pendingTask != null) {
         // Passing true allows a fetch already under way to be interrupted.
         activity.pendingTask.cancel(true);
      }
      Audio128564.clearPendingTask(activity);
      Audio128564.clearPendingItem(activity);
   }
}

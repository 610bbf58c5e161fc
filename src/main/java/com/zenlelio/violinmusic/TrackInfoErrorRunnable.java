/*
 * Clears the pending task and item before swapping the dialogs, so the activity holds nothing of
 * the failed load when the error dialog appears.
 */
package com.zenlelio.violinmusic;

/**
 * Closes the progress dialog and shows the error dialog (0) when track info cannot be had.
 */
public class TrackInfoErrorRunnable implements Runnable {
   final Audio128564 activity;
   final AudioItem item;

   public TrackInfoErrorRunnable(Audio128564 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void run() {
      Audio128564.clearPendingTask(activity);
      Audio128564.clearPendingItem(activity);
      activity.removeDialog(3);
      activity.showDialog(0);
   }
}

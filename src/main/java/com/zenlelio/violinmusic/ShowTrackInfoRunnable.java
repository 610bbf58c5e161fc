/*
 * Stores a stream's metadata for its track on the activity, then, through show, closes the
 * progress dialog and opens the track info dialog; storing comes first, so the values are in place
 * before the dialog is requested.
 */
package com.zenlelio.violinmusic;

/**
 * Fills the track info from a stream's metadata and shows it in place of the progress dialog.
 */
public class ShowTrackInfoRunnable implements Runnable {
   final Audio128564 activity;
   final AudioItem item;
   final StreamMetadata metadata;

   public ShowTrackInfoRunnable(Audio128564 activity, AudioItem item, StreamMetadata metadata) {
      this.activity = activity;
      this.item = item;
      this.metadata = metadata;
   }

   @Override
   public void run() {
      Audio128564.storeTrackInfo(activity, item, metadata);
      show(activity);
   }

   /**
    * Closes the progress dialog (3) and opens the track info dialog (2) at its top.
    */
   static void show(Audio128564 activity) {
      activity.removeDialog(3);
      Audio128564.resetTrackInfoScroll(activity);
      // Set before the dialog opens; the OK and cancel listeners clear it again.
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}

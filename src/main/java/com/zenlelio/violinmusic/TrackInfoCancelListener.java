/*
 * Clears the showing flag and the saved scroll when the info dialog is cancelled, as the OK button
 * does; cancelling has already dismissed the dialog.
 */
package com.zenlelio.violinmusic;

import android.content.DialogInterface;

/**
 * Back on the track info dialog closes it.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
   final Audio128564 activity;

   public TrackInfoCancelListener(Audio128564 activity) {
      this.activity = activity;
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      activity.showingTrackInfo = false;
      Audio128564.resetTrackInfoScroll(activity);
   }
}

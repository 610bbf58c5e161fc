/*
 * Clears the showing flag and the saved scroll before dismissing, so the info opens at its top the
 * next time.
 */
package com.zenlelio.violinmusic;

import android.content.DialogInterface;

/**
 * OK on the track info dialog closes it.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
   final Audio128564 activity;

   public TrackInfoOkListener(Audio128564 activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      activity.showingTrackInfo = false;
      Audio128564.resetTrackInfoScroll(activity);
      dialog.dismiss();
   }
}

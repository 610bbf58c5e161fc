/*
 * Removes the activity's managed dialog with id 3 when run.
 */
package com.zenlelio.violinmusic;

/**
 * Closes a progress dialog that has no track info load behind it.
 */
public class NoTrackInfoRunnable implements Runnable {
   final Audio128564 activity;

   public NoTrackInfoRunnable(Audio128564 activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      // removeDialog also drops the retained instance, so the next showDialog builds it anew.
      activity.removeDialog(3);
   }
}

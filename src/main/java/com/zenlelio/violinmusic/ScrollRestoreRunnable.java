/*
 * Scrolls the given view to the vertical offset in activity.trackInfoScrollY, read when run rather
 * than when built.
 */
package com.zenlelio.violinmusic;

import android.widget.ScrollView;

/**
 * Scrolls the track info back to where it was.
 */
public class ScrollRestoreRunnable implements Runnable {
   final Audio128564 activity;
   final ScrollView scroller;

   public ScrollRestoreRunnable(Audio128564 activity, ScrollView scroller) {
      this.activity = activity;
      this.scroller = scroller;
   }

   @Override
   public void run() {
      scroller.scrollTo(0, activity.trackInfoScrollY);
   }
}

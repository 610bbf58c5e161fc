/*
 * Toggles the current-time view between visible and invisible on each tick, so a timer calling
 * onTick every half second makes it blink; INVISIBLE keeps the layout from shifting.
 */
package com.zenlelio.violinmusic;

import android.view.View;

/**
 * Blinks the current time while the player is paused.
 */
public class ProgressTickListener {
   final Audio128564 activity;

   public ProgressTickListener(Audio128564 activity) {
      this.activity = activity;
   }

   void onTick() {
      if (activity.currentTimeView != null) {
         activity.currentTimeView.setVisibility(
            activity.currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
      }
   }
}

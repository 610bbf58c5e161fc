/*
 * Each run of tickRunnable calls the listener and reposts itself 500 ms later on a handler bound
 * to the constructing thread's looper, so it keeps ticking until removed.
 */
package com.zenlelio.violinmusic;

import android.os.Handler;

/**
 * Ticks its listener every interval while running. Audio128564 starts and stops it.
 */
public class ProgressTimer {
   final Handler handler = new Handler();
   final long interval = 500L;
   boolean running;
   final Runnable tickRunnable;

   public ProgressTimer(final ProgressTickListener listener) {
      tickRunnable = new Runnable() {
         @Override
         public void run() {
            listener.onTick();
            handler.postDelayed(this, interval);
         }
      };
   }
}

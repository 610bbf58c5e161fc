/*
 * Runs on the seek bar's message queue and reposts itself every second while the service plays the
 * activity's playlist; once that stops holding, it stops reposting.
 */
package com.zenlelio.violinmusic;

/**
 * Moves the seek bar and the current time each second while the player plays, unless the user
 * is dragging the bar.
 */
public class SeekBarUpdater implements Runnable {
   final Audio128564 activity;

   public SeekBarUpdater(Audio128564 activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      AudioService service = activity.audioService;
      if (activity.seekBar != null && service != null && service.isPlaying() && activity.isPlayingCurrentPlaylist()) {
         if (!activity.seeking) {
            int position = service.getPosition();
            activity.seekBar.setProgress(position);
            activity.setCurrentTime(TimeFormat.format(position));
         }
         // Removing before posting leaves a single pending copy, even when run is also posted from
         // elsewhere.
         activity.seekBar.removeCallbacks(this);
         activity.seekBar.postDelayed(this, 1000L);
      }
   }
}

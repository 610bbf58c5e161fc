/*
 * Sets the activity's seeking flag for as long as a drag lasts, which keeps SeekBarUpdater from
 * moving the bar under the finger, and seeks the audio service only once, on release.
 */
package com.zenlelio.violinmusic;

import android.widget.SeekBar;

/**
 * Shows the time under the thumb while the user drags the seek bar, and seeks there on release.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
   final Audio128564 activity;

   public SeekBarListener(Audio128564 activity) {
      this.activity = activity;
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Changes made by code, such as the updater's, are skipped, since the updater writes the
      // time itself.
      if (fromUser) {
         activity.setCurrentTime(TimeFormat.format(progress));
      }
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
      activity.seeking = true;
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
      activity.seeking = false;
      if (activity.audioService != null) {
         activity.audioService.seekTo(seekBar.getProgress());
      }
   }
}

/*
 * Turns the audio service's broadcasts into changes on the Audio128564 screen: the play/pause
 * button, progress timer, seek bar, elapsed time, track title and list rows. onReceive branches on
 * the intent action. STATE_CHANGED switches on the PlayerState named in its extra,
 * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title. It
 * reads and writes the activity's fields directly and calls its static helpers, so seekBar,
 * statusText and audioService are each checked for null before use.
 */
package com.zenlelio.violinmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives player state broadcasts from the audio service.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen that every branch reads from and writes to; the service and views behind its
     * fields may not be set yet.
     */
    final Audio128564 activity;
    public AudioServiceReceiver(Audio128564 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
      // Every broadcast is ignored unless the service plays the playlist shown in this activity.
      if (activity.isPlayingCurrentPlaylist()) {
         if ("com.zenlelio.violinmusic.broadcast.STATE_CHANGED".equals(action)) {
            // The extra carries a PlayerState constant name such as "Paused", matched
            // case-sensitively.
            String stateName = intent.getStringExtra("com.zenlelio.violinmusic.extra.STATE");

            // valueOf throws for a missing or unknown state name.
            switch (PlayerState.valueOf(stateName)) {
               // Preparing shows the pause button and resets the position to 0:00 before timing is
               // known.
               case Preparing:
                  if (activity.audioService != null) {
                     // Takes the title from the bound service rather than from the broadcast; this
                     // is skipped while unbound.
                     activity.setTrackTitle(activity.audioService.getNowPlayingText());
                  }
                  Audio128564.showPlaying(activity, true);
                  Audio128564.stopProgressTimer(activity);
                  if (activity.seekBar != null) {
                     activity.seekBar.setProgress(0);
                  }
                  activity.setCurrentTime("0:00");
                  break;
               // The title is cleared unless it already reads no_track.
               case Stopped:
                  Audio128564.resetSeekBar(activity);
                  Audio128564.showPlaying(activity, false);
                  Audio128564.stopProgressTimer(activity);
                  if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                     activity.setTrackTitle("");
                  }
                  break;
               case Playing:
                  activity.refreshSeekBar();
                  Audio128564.showPlaying(activity, true);
                  Audio128564.stopProgressTimer(activity);
                  break;
               // A paused player starts the progress timer. Playing and the other states stop it.
               case Paused:
                  Audio128564.showPlaying(activity, false);
                  Audio128564.startProgressTimer(activity);
                  break;
               default:
                  break;
            }
            // Redrawn after every state change so the row marks follow the player.
            BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
            // The list may have no adapter yet, and then there is nothing to redraw.
            if (baseAdapter != null) {
               baseAdapter.notifyDataSetChanged();
            }
         } else if ("com.zenlelio.violinmusic.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
               // A broadcast without the extra moves the bar to 0.
               int seekPosition = intent.getIntExtra("com.zenlelio.violinmusic.extra.SEEK_POSITION", 0);
               activity.seekBar.setProgress(seekPosition);
               // The label and the bar are set from the same value, so they show the same
               // position.
               activity.setCurrentTime(Audio128564.formatTime(seekPosition));
            }
         } else if ("com.zenlelio.violinmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.zenlelio.violinmusic.extra.NOW_PLAYING_TEXT");
            if (text != null && text.length() != 0) {
               // A stopped player clears the title unless it already shows "no track"
               if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                     && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               // A null or empty text falls back to the no_track string.
               text = activity.getString(R.string.no_track);
            }
            activity.setTrackTitle(text);
         } else if ("com.zenlelio.violinmusic.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.zenlelio.violinmusic.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.zenlelio.violinmusic.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the current title in place.
            if (errorText != null) {
               activity.setTrackTitle(errorText);
            }
         }
      }
    }
}

/*
 * Two track kinds; isLiveStream is true only for LIVE_STREAM.
 */
package com.zenlelio.violinmusic;

/**
 * The type of a track, as named in R.array.Audio128564_track_types.
 */
public enum TrackType {
   AUDIO, LIVE_STREAM;

   public boolean isLiveStream() {
      return this == LIVE_STREAM;
   }
}

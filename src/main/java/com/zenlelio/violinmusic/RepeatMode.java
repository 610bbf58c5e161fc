/*
 * Whether playback repeats nothing, the current track, or the whole list.
 */
package com.zenlelio.violinmusic;

public enum RepeatMode {
   OFF, ONE_TRACK, ALL_TRACKS
}

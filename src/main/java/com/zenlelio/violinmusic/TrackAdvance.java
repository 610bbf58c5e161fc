/*
 * The two causes of moving to another track, manual or automatic.
 */
package com.zenlelio.violinmusic;

/**
 * Why the playlist moves on: a user's choice, or the end of the track playing.
 */
public enum TrackAdvance {
   MANUAL, AUTOMATIC
}

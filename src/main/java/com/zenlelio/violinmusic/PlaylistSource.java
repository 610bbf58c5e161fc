/*
 * The source a Playlist records; the builder defaults to AUTOMATIC, the only value.
 */
package com.zenlelio.violinmusic;

public enum PlaylistSource {
   AUTOMATIC
}

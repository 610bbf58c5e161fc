/*
 * The play order a Playlist carries, set from preferences when one is loaded.
 */
package com.zenlelio.violinmusic;

public enum PlaylistMode {
   SEQUENTIAL, SHUFFLE
}

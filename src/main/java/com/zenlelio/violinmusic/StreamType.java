/*
 * The stream type a saved preference names; STREAM is the only value and the default.
 */
package com.zenlelio.violinmusic;

public enum StreamType {
   STREAM
}

/*
 * The receiver reads one of these back by name from an error broadcast's status extra.
 */
package com.zenlelio.violinmusic;

/**
 * States of Audio128564_PlaylistManager: the work running, or how the last one ended.
 */
public enum PlaylistStatus {
   NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

/*
 * The four player states; renaming a constant breaks parsing of the STATE extra.
 */
package com.zenlelio.violinmusic;

/**
 * States of the player. The names travel as strings in the STATE extra of STATE_CHANGED.
 */
public enum PlayerState {
   Stopped, Preparing, Playing, Paused
}

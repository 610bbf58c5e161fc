/*
 * Static reader for a value kept in the private preferences file named after AudioActivity.
 */
package com.zenlelio.violinmusic;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
   private PodcastPreferences() {
   }

   /**
    * The saved stream type, STREAM when none is saved.
    */
   public static StreamType getStreamType(Context context) {
      SharedPreferences preferences = context.getSharedPreferences("com.zenlelio.violinmusic.AudioActivity", Context.MODE_PRIVATE);
      // A saved name that is not a StreamType constant makes valueOf throw.
      return StreamType.valueOf(preferences.getString("STREAM_TYPE", StreamType.STREAM.name()));
   }
}

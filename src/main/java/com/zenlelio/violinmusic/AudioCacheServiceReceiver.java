package com.zenlelio.violinmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {

   Audio128564 activity;

   /**
    * Every broadcast is ignored. The only call reads a log flag that returns false.
    */
   @Override
   public void onReceive (Context context, Intent intent) {
      Audio128564.isCacheLogEnabled();
   }
}

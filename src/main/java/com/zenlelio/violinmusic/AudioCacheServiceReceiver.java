/*
 * Receives broadcasts and acts on none of them; onReceive never reads the activity field.
 */
package com.zenlelio.violinmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {

   Audio128564 activity;

   /**
    * Every broadcast is ignored.
    */
   @Override
   public void onReceive (Context context, Intent intent) {
   }
}

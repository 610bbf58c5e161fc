/*
 * Records the bound cache service and a bound flag on the activity when the binding comes up, and
 * clears both when it drops.
 */
package com.zenlelio.violinmusic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Connects Audio128564 to AudioCacheService, so the list can mark downloaded tracks.
 */
public class PlaylistServiceConnection implements ServiceConnection {
   final Audio128564 activity;

   public PlaylistServiceConnection(Audio128564 activity) {
      this.activity = activity;
   }

   @Override
   @SuppressWarnings("unchecked")
   public void onServiceConnected(ComponentName name, IBinder binder) {
      // The cast holds only for a binder made as a ServiceBinder in this process; any other binder
      // throws ClassCastException here.
      activity.audioCacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
      activity.playlistServiceBound = true;
      // Rows drawn before the connection are redrawn now that the service is set.
      BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      activity.audioCacheService = null;
      activity.playlistServiceBound = false;
   }
}

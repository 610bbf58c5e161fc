/*
 * Binds Audio128564 to AudioService. On connect it stores the service on the activity, hands over
 * the playlist when the service has none or syncs it otherwise, then refreshes the seek bar,
 * indicators and list rows. On disconnect it clears the reference.
 */
package com.zenlelio.violinmusic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Connects Audio128564 to AudioService: hands the service the activity's playlist and refreshes
 * the player controls.
 */
public class PlayerServiceConnection implements ServiceConnection {
   final Audio128564 activity;

   public PlayerServiceConnection(Audio128564 activity) {
      this.activity = activity;
   }

   @Override
   @SuppressWarnings("unchecked")
   public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder of AudioService; any other binder throws
      // ClassCastException.
      activity.audioService = ((ServiceBinder<AudioService>) binder).getService();
      activity.serviceBound = true;
      // A service with no playlist gets the activity's playlist object itself and refreshes it;
      // one that already holds a playlist goes through syncServicePlaylist.
      if (activity.audioService.getPlaylist() == null) {
         activity.audioService.setPlaylist(activity.playlist);
         activity.audioService.refreshPlaylist();
      } else {
         Audio128564.syncServicePlaylist(activity, activity.playlist);
      }
      activity.refreshSeekBar();
      Audio128564.updateIndicators(activity);
      BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      // Cleared so that code checking audioService for null, such as the broadcast receiver, stops
      // using the lost service.
      activity.audioService = null;
      activity.serviceBound = false;
   }
}

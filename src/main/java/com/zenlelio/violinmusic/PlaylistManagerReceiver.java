/*
 * Reacts to the playlist manager's broadcasts by installing the playlist it produced into the
 * activity. A load result either installs the saved playlist or, when none is usable, starts an
 * expansion, whose own broadcast then installs the rebuilt playlist and hides the spinner. Both
 * install paths apply the preference modes, sync and redraw the list and indicators, and hand the
 * playlist to the bound audio service only when that service had none or held the old one. Only a
 * load saves the result, and only a load starts the progress timer for a paused player.
 */
package com.zenlelio.violinmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives status broadcasts from the playlist manager.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio128564 activity;
    public PlaylistManagerReceiver(Audio128564 activity) {
        this.activity = activity;
    }

   @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
       // Actions are matched by their full string, so a sender must use exactly these names; any
       // other action falls through every branch and does nothing.
       if ("com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Computed before the playlist is replaced, so it compares the service's playlist with
         // the previous local one.
         boolean updateServicePlaylist = activity.audioService != null
            && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

         // Modes come from preferences and override those stored in the loaded playlist.
         RepeatMode repeatMode = activity.getRepeatMode();
         PlaylistMode playlistMode = activity.getPlaylistMode();

         // The manager keeps its result in a static slot read here; when that is null the
         // broadcast changes nothing, not even the local playlist.
         Playlist tempPlaylist = Audio128564_PlaylistManager.getPlaylist();
         if (tempPlaylist != null) {
            activity.playlist = tempPlaylist;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setPlaylistMode(playlistMode);
            // The modes are set before syncing, redrawing and saving, so each of those sees the
            // preference values rather than the stored ones.
            Audio128564.syncServicePlaylist(activity, activity.playlist);
            // Update the list
            Audio128564.updateList(activity, activity.getListView());
            Audio128564.updateIndicators(activity);
            // Save the loaded playlist
            activity.savePlaylist();
            // The service is given the new playlist only if it had none or was playing the
            // previous one.
            if (updateServicePlaylist) {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refreshPlaylist();
            }
            activity.refreshSeekBar();
            // A player already paused on this playlist gets its timer started, since no state
            // broadcast follows.
            if (activity.audioService != null && activity.isPlayingCurrentPlaylist()
                  && activity.audioService.getState() == PlayerState.Paused) {
               Audio128564.startProgressTimer(activity);
            }
         }

       } else if ("com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
           // No usable saved copy: the playlist is rebuilt from resources, which shows the
           // spinner.
           activity.expandPlaylist();
       } else if ("com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         // Same check as for a load, taken before activity.playlist is replaced, for the same
         // reason.
         boolean updateServicePlaylist = activity.audioService != null
            && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

         RepeatMode repeatMode = activity.getRepeatMode();
         PlaylistMode playlistMode = activity.getPlaylistMode();

         Playlist tempPlaylist = Audio128564_PlaylistManager.getPlaylist();
         if (tempPlaylist != null) {
            activity.playlist = tempPlaylist;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setPlaylistMode(playlistMode);
            Audio128564.syncServicePlaylist(activity, activity.playlist);
            // Update the list
            Audio128564.updateList(activity, activity.getListView());
            Audio128564.updateIndicators(activity);
            if (updateServicePlaylist) {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refreshPlaylist();
            }
            activity.refreshSeekBar();
         }
         // Hidden even when the manager returned no playlist.
         activity.hideRefreshProgress();

      } else if ("com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.zenlelio.violinmusic.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               // valueOf throws on a status name that is not a PlaylistStatus constant; the null
               // check above only covers a missing extra.
               PlaylistStatus pmStatus = PlaylistStatus.valueOf(statusText);
                switch (pmStatus) {
                   // Only a failed expansion hides the spinner. Other errors change nothing here.
                   case ERROR_EXPANDING:
                     activity.hideRefreshProgress();
                       break;
                   default:
                       break;
                }
            }
        }
    }
}

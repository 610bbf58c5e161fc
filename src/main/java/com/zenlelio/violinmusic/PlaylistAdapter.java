/*
 * Feeds the playlist view: getCount and getItem read the Playlist held here, and getView fills one
 * reused or newly inflated row per position. setPlaylist swaps the list and asks the view to
 * redraw, so a caller that replaces the playlist must go through it for the rows to change.
 */
package com.zenlelio.violinmusic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of the playlist: each track's title, the player state on the current track, and a
 * mark on a downloaded track.
 */
public class PlaylistAdapter extends BaseAdapter {
   private final Audio128564 activity;
   private Playlist playlist;

   public PlaylistAdapter(Audio128564 activity, Playlist playlist) {
      this.activity = activity;
      this.playlist = playlist;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      notifyDataSetChanged();
   }

   @Override
   public int getCount() {
      // With no playlist the count is zero, so the view requests no rows and getView does not meet
      // a null item.
      return playlist == null ? 0 : playlist.size();
   }

   @Override
   public AudioItem getItem(int position) {
      return playlist == null ? null : playlist.getItem(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row still carries the texts and mark of its last track, so every field below is
      // set on each call, and the state is cleared to empty on rows that are not current.
      View row = convertView != null ? convertView
         : LayoutInflater.from(activity).inflate(R.layout.playlist_row, parent, false);
      AudioItem item = getItem(position);
      ((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
      String state = "";
      if (playlist.isCurrentIndex(position)) {
         switch (playlist.getPlayerState()) {
            case Preparing:
               state = activity.getString(R.string.state_preparing);
               break;
            case Playing:
               state = activity.getString(R.string.state_playing);
               break;
            case Paused:
               state = activity.getString(R.string.state_paused);
               break;
            default:
               break;
         }
      }
      ((TextView) row.findViewById(R.id.row_state)).setText(state);
      // GONE rather than INVISIBLE, so a row without the mark gives it no space.
      row.findViewById(R.id.row_downloaded).setVisibility(
         Audio128564.isCached(activity, item.getUri()) ? View.VISIBLE : View.GONE);
      return row;
   }
}

/*
 * Holds the tracks of one playlist, with their play order and current position, and moves that
 * position for next and previous. In SHUFFLE mode the stored order list gives the play sequence;
 * otherwise playOrder builds 0..n-1 fresh on each call. next and previous walk that sequence from
 * currentIndex according to the repeat mode. matches, sameAs and hasSameOrder compare against
 * another Playlist at rising strictness, and a player state is kept alongside.
 */
package com.zenlelio.violinmusic;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist definition (its asset path and owner class), the order they play in
 * and the current track. -1 stands for no current track.
 */
public class Playlist {
   /**
    * Asset path, also returned as the folder; together with ownerClassName it identifies the
    * playlist in matches.
    */
   private final String path;
   private final String ownerClassName;
   private final PlaylistSource source;
   private final List<AudioItem> items = new ArrayList<AudioItem>();
   /** Play order in SHUFFLE mode: item indexes. */
   private final List<Integer> order = new ArrayList<Integer>();
   /**
    * An index into items, or -1; setCurrentIndex maps any out-of-range value to -1.
    */
   private int currentIndex = -1;
   private PlaylistMode playlistMode;
   private RepeatMode repeatMode;
   /**
    * Starts as Stopped and is changed only through the setter.
    */
   private PlayerState playerState = PlayerState.Stopped;

   Playlist(String path, String ownerClassName, PlaylistSource source, PlaylistMode playlistMode, RepeatMode repeatMode) {
      this.path = path;
      this.ownerClassName = ownerClassName;
      this.source = source;
      this.playlistMode = playlistMode;
      this.repeatMode = repeatMode;
   }

   /**
    * The list can be expanded, remote tracks included, while the network is up; offline it is
    * the bundled asset folder.
    */
   public static boolean isExpandable(Context context) {
      return NetworkUtils.isNetworkAvailable(context);
   }

   /**
    * Starts a series of comparisons. Playlists keep no comparison state, so there is nothing to
    * reset.
    */
   public static void beginCompare() {
   }

   final void add(AudioItem item) {
      // The new item's index is appended to order before the item itself, so order stays a
      // permutation of item indexes until setOrder replaces it; adding to an empty list puts 0 in
      // order.
      order.add(items.size());
      items.add(item);
   }

   public int size() {
      return items.size();
   }

   public String getPath() {
      return path;
   }

   public String getOwnerClassName() {
      return ownerClassName;
   }

   public PlaylistSource getSource() {
      return source;
   }

   /**
    * The asset folder of the tracks: the playlist's path.
    */
   public String getFolder() {
      return path;
   }

   /**
    * The same playlist definition: path and owner class.
    */
   public boolean matches(Playlist other) {
      // TextUtils.equals treats two nulls as equal, so two playlists without a path still match
      // when their owners agree.
      return other != null && TextUtils.equals(path, other.path) && TextUtils.equals(ownerClassName, other.ownerClassName);
   }

   /**
    * The same definition with the same tracks in the same places and the same current track.
    */
   public boolean sameAs(Playlist other) {
      // Cheap checks come first; the items are then compared pairwise with AudioItem.isSameItem.
      if (!matches(other) || items.size() != other.items.size() || currentIndex != other.currentIndex) {
         return false;
      }
      for (int i = 0; i < items.size(); i++) {
         if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * The same play order.
    */
   public boolean hasSameOrder(Playlist other) {
      // In SHUFFLE mode the stored order is compared, otherwise 0..n-1, so a shuffled playlist
      // whose order happens to be sequential equals an unshuffled one of the same size.
      return other != null && playOrder().equals(other.playOrder());
   }

   List<Integer> playOrder() {
      if (playlistMode == PlaylistMode.SHUFFLE) {
         // Returns the live list, not a copy, so callers see later shuffles and setOrder calls.
         return order;
      }
      List<Integer> sequence = new ArrayList<Integer>();
      for (int i = 0; i < items.size(); i++) {
         sequence.add(i);
      }
      return sequence;
   }

   final void setOrder(List<Integer> shuffled) {
      // Replaces the order wholesale; the indexes given are not checked against items.
      order.clear();
      order.addAll(shuffled);
   }

   public boolean isValidIndex(int index) {
      return index >= 0 && index < items.size();
   }

   public AudioItem getItem(int index) {
      return isValidIndex(index) ? items.get(index) : null;
   }

   /**
    * The audio cache key of the track: its URI.
    */
   public String getStreamIndex(int index) {
      AudioItem item = getItem(index);
      // An invalid index yields "" rather than null.
      return item == null ? "" : item.getUri();
   }

   public boolean isCurrentIndex(int index) {
      // -1 never counts as current, even though currentIndex is -1 when nothing is current.
      return index != -1 && index == currentIndex;
   }

   public int getCurrentIndex() {
      return currentIndex;
   }

   public void setCurrentIndex(int index) {
      // For example, with 3 items both 3 and -5 become -1.
      currentIndex = isValidIndex(index) ? index : -1;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   public int indexOf(AudioItem item) {
      for (int i = 0; i < items.size(); i++) {
         // With duplicates, the first match wins; -1 when nothing matches.
         if (AudioItem.isSameItem(items.get(i), item)) {
            return i;
         }
      }
      return -1;
   }

   public int indexOfUri(String uri) {
      for (int i = 0; i < items.size(); i++) {
         // A null URI matches an item whose URI is also null.
         if (TextUtils.equals(items.get(i).getUri(), uri)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * A new random play order for SHUFFLE mode.
    */
   public void shuffle() {
      // Only the stored order changes, and currentIndex stays on the same item; outside SHUFFLE
      // the order is not consulted.
      Collections.shuffle(order);
   }

   /**
    * Moves to the track after the current one in play order and returns its index. Repeat
    * ONE_TRACK keeps the track at its automatic end, ALL_TRACKS wraps; at the end with repeat OFF
    * it returns -1 and the current track stays.
    */
   public int next(TrackAdvance advance) {
      // Example: with order [2,0,1] in SHUFFLE and current 0, position becomes 2 and the next
      // track is 1; from 1, position 3 is past the end, so ALL_TRACKS gives 2 and OFF returns -1.
      List<Integer> playOrder = playOrder();
      if (playOrder.isEmpty()) {
         return -1;
      }
      // With nothing current, the first track in play order is chosen whatever the repeat mode.
      if (currentIndex == -1) {
         currentIndex = playOrder.get(0);
      } else if (advance != TrackAdvance.AUTOMATIC || repeatMode != RepeatMode.ONE_TRACK) {
         // If currentIndex is missing from playOrder, indexOf gives -1 and the walk restarts at
         // position 0.
         int position = playOrder.indexOf(currentIndex) + 1;
         if (position < playOrder.size()) {
            currentIndex = playOrder.get(position);
         } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder.get(0);
         } else {
            return -1;
         }
      }
      return currentIndex;
   }

   /**
    * Moves to the track before the current one in play order and returns its index; from the
    * first track it wraps with repeat ALL_TRACKS and stays otherwise.
    */
   public int previous() {
      List<Integer> playOrder = playOrder();
      if (playOrder.isEmpty()) {
         return -1;
      }
      // For a current index of -1, indexOf gives -1 and position -2, which the next branch
      // replaces with 0.
      int position = playOrder.indexOf(currentIndex) - 1;
      if (currentIndex == -1) {
         position = 0;
      } else if (position < 0) {
         // Example: order [0,1,2] at 0 goes to 2 with ALL_TRACKS and stays at 0 otherwise; unlike
         // next, previous never returns -1 for a non-empty list.
         position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.size() - 1 : 0;
      }
      currentIndex = playOrder.get(position);
      return currentIndex;
   }

   public RepeatMode getRepeatMode() {
      return repeatMode;
   }

   public void setRepeatMode(RepeatMode repeatMode) {
      this.repeatMode = repeatMode;
   }

   public PlaylistMode getPlaylistMode() {
      return playlistMode;
   }

   /**
    * Switching mode touches neither order nor currentIndex, so SHUFFLE resumes the last stored
    * order.
    */
   public void setPlaylistMode(PlaylistMode playlistMode) {
      this.playlistMode = playlistMode;
   }

   public PlayerState getPlayerState() {
      return playerState;
   }

   public void setPlayerState(PlayerState playerState) {
      this.playerState = playerState;
   }
}

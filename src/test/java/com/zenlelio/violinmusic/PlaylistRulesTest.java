/*
 * Tests the playlist's rules without the screen: next and previous under each repeat and playlist
 * mode, the three comparisons, a JSON round trip through the playlist manager service, and time
 * formatting.
 */
package com.zenlelio.violinmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
   /**
    * Builds a list at path whose tracks carry the track's index in every field, so a field saved
    * in the wrong place shows up in the round trip.
    */
   static Playlist playlist(String path, int tracks) {
      Playlist playlist = new Playlist(path, "Owner", PlaylistSource.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
      for (int i = 0; i < tracks; i++) {
         playlist.add(new AudioItem("t" + i + ".ogg", "T" + i, "D" + i, TrackType.AUDIO, "A" + i, "B" + i, "Y" + i));
      }
      return playlist;
   }

   @Test
   public void nextAndPreviousFollowTheModes() {
      Playlist list = playlist("p", 3);
      // On a fresh list both directions land on the first track; previous does not wrap while
      // repeat is off.
      assertEquals(0, list.next(TrackAdvance.MANUAL));
      assertEquals(0, list.previous());
      list.setCurrentIndex(2);
      // An automatic advance past the last track with repeat off gives -1 and keeps the index at
      // 2.
      assertEquals(-1, list.next(TrackAdvance.AUTOMATIC));
      assertEquals(2, list.getCurrentIndex());

      list.setRepeatMode(RepeatMode.ONE_TRACK);
      // ONE_TRACK repeats only on an automatic advance; a manual next from 1 still moves to 2.
      assertEquals(2, list.next(TrackAdvance.AUTOMATIC));
      list.setCurrentIndex(1);
      assertEquals(2, list.next(TrackAdvance.MANUAL));

      list.setRepeatMode(RepeatMode.ALL_TRACKS);
      // ALL_TRACKS wraps both ways: from 2 to 0, and back to 2.
      assertEquals(0, list.next(TrackAdvance.AUTOMATIC));
      assertEquals(2, list.previous());

      list.setPlaylistMode(PlaylistMode.SHUFFLE);
      // In shuffle, moves follow the order 2, 0, 1: next from 2 is 0, previous goes back to 2, and
      // previous again wraps to the last entry, 1.
      list.setOrder(Arrays.asList(2, 0, 1));
      assertEquals(0, list.next(TrackAdvance.MANUAL));
      assertEquals(2, list.previous());
      assertEquals(1, list.previous());
   }

   @Test
   public void comparisons() {
      Playlist list = playlist("p", 3);
      // matches compares the path only; sameAs also needs the same track count and the same
      // current index.
      assertTrue(list.matches(playlist("p", 2)) && !list.matches(playlist("q", 3)));
      assertTrue(list.sameAs(playlist("p", 3)) && !list.sameAs(playlist("p", 2)));
      Playlist playing = playlist("p", 3);
      playing.setCurrentIndex(1);
      assertFalse(list.sameAs(playing));

      Playlist shuffled = playlist("p", 3);
      assertTrue(list.hasSameOrder(shuffled));
      shuffled.setPlaylistMode(PlaylistMode.SHUFFLE);
      shuffled.setOrder(Arrays.asList(1, 0, 2));
      // The order counts as different only once the shuffled order differs from the row order.
      assertFalse(list.hasSameOrder(shuffled));
   }

   @Test
   public void playlistRoundTripsThroughJson() throws Exception {
      Playlist saved = playlist("p", 2);
      saved.setPlaylistMode(PlaylistMode.SHUFFLE);
      saved.setOrder(Arrays.asList(1, 0));
      saved.setRepeatMode(RepeatMode.ALL_TRACKS);
      saved.setCurrentIndex(1);
      saved.setPlayerState(PlayerState.Paused);
      Audio128564_PlaylistManager manager = new AndroidHost().service(Audio128564_PlaylistManager.class);
      manager.save(saved, "round.json");
      Playlist loaded = manager.load("round.json", 60000L);
      // Mode, order, repeat mode, current index and player state must all survive the save and
      // load.
      assertTrue(loaded.sameAs(saved) && loaded.hasSameOrder(saved));
      assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
      assertEquals(PlayerState.Paused, loaded.getPlayerState());
      AudioItem item = loaded.getItem(1);
      assertEquals("t1.ogg T1 D1 A1 B1 Y1", String.join(" ", item.getUri(), item.getTitle(), item.getDescription(),
         item.getArtist(), item.getAlbum(), item.getYear()));
   }

   @Test
   public void timeFormat() {
      // 999 ms goes down to 0:00; 65000 ms is 65 s, shown as 1:05; 3723000 ms is 3723 s, that is 1
      // h 2 min 3 s, shown with hours.
      assertEquals("0:00", TimeFormat.format(999));
      assertEquals("1:05", TimeFormat.format(65000));
      assertEquals("1:02:03", TimeFormat.format(3723000));
   }
}

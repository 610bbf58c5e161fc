/*
 * Tests playback through the screen against the AudioService instance the host keeps. It covers
 * taps on rows, the play, pause, next and previous buttons, the seek bar, the repeat and shuffle
 * indicators, menus and context items. Every track lasts 2000 ms as the host sets, so play(2100)
 * always runs a track to its end, and the total time shows as 0:02. The rows are, in order,
 * Allegro, Adagio, Minuet, Sonata and Violin Live.
 */
package com.zenlelio.violinmusic;

import static com.zenlelio.violinmusic.AndroidHost.row;
import static com.zenlelio.violinmusic.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
   final AndroidHost host = new AndroidHost();
   Audio128564 activity;
   AudioService service;

   @Before
   public void launch() {
      activity = host.launch();
      service = host.service(AudioService.class);
   }

   View view(int id) {
      return activity.findViewById(id);
   }

   int drawable(int id) {
      // The resource id that the indicator's current drawable was created from, so tests can tell
      // the on and off icons apart.
      return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
   }

   @Test
   public void tapOnRowPlaysTheTrack() {
      host.tap(activity, 1);
      assertEquals(PlayerState.Playing, service.getState());
      // The title is read from the decor view, which holds the whole window.
      assertEquals("Adagio", text(activity.getWindow().getDecorView(), R.id.track_title));
      assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
      assertEquals(View.GONE, view(R.id.play).getVisibility());
      assertTrue(view(R.id.seekbar).isEnabled());
      // The seek bar's range is the track length in milliseconds.
      assertEquals(2000, ((SeekBar) view(R.id.seekbar)).getMax());
      assertEquals("0:02", text(view(R.id.time_total), R.id.time_total));
      assertEquals("Playing", row(activity, 1, R.id.row_state));
      // Rows that are not current show an empty state.
      assertEquals("", row(activity, 0, R.id.row_state));
      host.play(1500);
      // 1500 ms shows as 0:01: the time is cut down to whole seconds, not rounded.
      assertEquals("0:01", text(view(R.id.time_current), R.id.time_current));
   }

   @Test
   public void pauseBlinksTheTimeAndPlayResumes() {
      host.tap(activity, 0);
      host.play(1000);
      host.click(activity, R.id.pause);
      assertEquals(PlayerState.Paused, service.getState());
      assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
      assertEquals("Paused", row(activity, 0, R.id.row_state));
      host.play(500);
      // 500 ms after the pause the current time is expected to be hidden, in the off phase of its
      // blinking; resuming shows it again.
      assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
      host.click(activity, R.id.play);
      assertEquals(PlayerState.Playing, service.getState());
      // Play resumes where it paused, at about 1000 ms, within 100 ms.
      assertEquals(1000, service.getPosition(), 100);
      assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
   }

   @Test
   public void nextAndPreviousButtons() {
      host.tap(activity, 0);
      host.click(activity, R.id.next);
      assertEquals("Adagio", service.getCurrentItem().getTitle());
      host.click(activity, R.id.prev);
      assertEquals("Allegro", service.getCurrentItem().getTitle());

      // With the service's playlist cleared, next still moves the activity's own list to index 1,
      // but the player keeps Allegro.
      service.setPlaylist(null);
      host.click(activity, R.id.next);
      assertEquals(1, activity.playlist.getCurrentIndex());
      assertEquals("Allegro", service.getCurrentItem().getTitle());

      // With no playlist at all, next only shows a toast.
      activity.playlist = null;
      host.click(activity, R.id.next);
      assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void draggingTheSeekBarSeeks() {
      host.tap(activity, 0);
      SeekBar bar = (SeekBar) view(R.id.seekbar);
      SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
      // Start and stop tracking wrap the progress change, as a user's drag does, and the seek
      // happens on release.
      listener.onStartTrackingTouch(bar);
      bar.setProgress(1500);
      listener.onStopTrackingTouch(bar);
      host.pump();
      // The player and the bar agree at 1500 ms, shown as 0:01.
      assertEquals(1500, service.getPosition(), 100);
      assertEquals(1500, bar.getProgress());
      assertEquals("0:01", text(bar.getRootView(), R.id.time_current));
   }

   @Test
   public void menuStopStopsThePlayer() {
      host.tap(activity, 0);
      host.play(1000);
      host.select(activity, R.id.stop);
      assertEquals(PlayerState.Stopped, service.getState());
      // Stop resets the progress, the time and the title and shows the play button again.
      assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
      assertEquals("0:00", text(view(R.id.time_current), R.id.time_current));
      assertEquals("", text(view(R.id.track_title), R.id.track_title));
      assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
   }

   @Test
   public void gotoCurrentTrackMovesTheList() {
      host.select(activity, R.id.goto_current_track);
      // With nothing playing, the menu item only shows a warning.
      assertEquals("No current track", ShadowToast.getTextOfLatestToast());
      host.tap(activity, 4);
      // The selection is moved away so that the second menu choice has to move it back to row 4.
      activity.getListView().setSelection(0);
      host.select(activity, R.id.goto_current_track);
      assertEquals(4, activity.getListView().getSelectedItemPosition());
      // Only the first toast was shown: going to a track that is playing gives no toast.
      assertEquals(1, ShadowToast.shownToastCount());
   }

   @Test
   public void trackEndFollowsTheModes() {
      host.tap(activity, 4);
      // 2100 ms passes the 2000 ms end of the track; with repeat off, the last row stops.
      host.play(2100);
      assertEquals(PlayerState.Stopped, service.getState());

      // One click sets repeat to the current track, so row 2 starts again and stays current.
      host.click(activity, R.id.indicator_repeat_box);
      host.tap(activity, 2);
      host.play(2100);
      assertEquals(2, activity.playlist.getCurrentIndex());
      assertEquals(PlayerState.Playing, service.getState());

      // A second click repeats all tracks, so the end of the last row wraps round to Allegro at
      // row 0.
      host.click(activity, R.id.indicator_repeat_box);
      host.tap(activity, 4);
      host.play(2100);
      assertEquals("Allegro", service.getCurrentItem().getTitle());

      // With shuffle on, the track after the end is the next entry in playOrder, not the next row.
      host.click(activity, R.id.indicator_shuffle_box);
      int first = activity.playlist.playOrder().get(0);
      host.tap(activity, first);
      host.play(2100);
      assertEquals((int) activity.playlist.playOrder().get(1), activity.playlist.getCurrentIndex());
   }

   @Test
   public void shuffleIsToggledAndKept() {
      host.click(activity, R.id.indicator_shuffle_box);
      // The toggle shows a toast, switches the icon and checks the matching menu item.
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
      assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
      assertTrue(AndroidHost.optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());

      host.select(activity, R.id.shuffle_mode_off);
      // The menu choice reaches the service as well as the indicator.
      assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
      assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));

      host.select(activity, R.id.shuffle_mode_on);
      // Shuffle chosen from the menu survives a new launch; launch closes the old screen first.
      Audio128564 again = host.launch();
      assertEquals(PlaylistMode.SHUFFLE, again.playlist.getPlaylistMode());
   }

   @Test
   public void repeatCyclesAndIsKept() {
      // Each click moves the cycle from off to one track, to all tracks and back to off, with a
      // toast and an icon for each step.
      host.click(activity, R.id.indicator_repeat_box);
      assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
      host.click(activity, R.id.indicator_repeat_box);
      assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
      assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
      host.click(activity, R.id.indicator_repeat_box);
      assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
      assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());

      host.select(activity, R.id.repeat_mode_single);
      assertTrue(AndroidHost.optionsMenu(activity).findItem(R.id.repeat_mode_single).isChecked());
      // The menu choice is stored under REPEAT_MODE in the screen's preferences as the enum name.
      assertEquals("ONE_TRACK", activity.getSharedPreferences("com.zenlelio.violinmusic.AudioActivity",
         Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
   }

   @Test
   public void unplayableTrackShowsTheError() {
      // Preparing the stream's source throws, so tapping row 4 leaves the player stopped and the
      // title names the track that failed.
      ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("gone"));
      host.tap(activity, 4);
      assertEquals(PlayerState.Stopped, service.getState());
      assertEquals("Unable to play Violin Live", text(view(R.id.track_title), R.id.track_title));
   }

   @Test
   public void contextItemsActOnThePlayer() {
      // Context items act on their row: the first two kinds used start Adagio and then Minuet.
      host.contextItem(activity, 14, 1);
      assertEquals("Adagio", service.getCurrentItem().getTitle());
      host.contextItem(activity, 15, 2);
      assertEquals("Minuet", service.getCurrentItem().getTitle());
      host.play(1000);
      // The same item kind chosen on a row that is not playing leaves the player playing; chosen
      // on the playing row 2, it pauses.
      host.contextItem(activity, 16, 0);
      assertEquals(PlayerState.Playing, service.getState());
      host.contextItem(activity, 16, 2);
      assertEquals(PlayerState.Paused, service.getState());
      // The next items are expected to bring the position back to 0 and then stop the player.
      host.contextItem(activity, 18, 2);
      assertEquals(0, service.getPosition());
      host.contextItem(activity, 17, 2);
      assertEquals(PlayerState.Stopped, service.getState());
   }
}

/*
 * Tests how the screen gets its playlist from the playlist manager. It covers expanding the
 * bundled track list on first start, loading the saved JSON file when it is fresh and valid, and
 * falling back to the asset folder without network. It also covers refreshing with a spinner in
 * the action bar and choosing between load and expand on restart. Each test builds its own host
 * and launches the screen itself. Shared preferences carry the repeat mode from one launch to the
 * next.
 */
package com.zenlelio.violinmusic;

import static com.zenlelio.violinmusic.AndroidHost.row;
import static com.zenlelio.violinmusic.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
   final AndroidHost host = new AndroidHost();

   File savedFile() {
      // The file the manager saves the playlist to, in the app's files folder.
      return new File(host.app.getFilesDir(), "Audio128564_playlist.json");
   }

   @Test
   public void firstStartExpandsAndSaves() throws Exception {
      // Registered before the launch so that the tag reader finds the tags while the list is
      // expanded.
      host.tags("allegro.ogg", "Allegro", "Test Quartet", "Short Pieces", "2011");
      Audio128564 activity = host.launch();
      String[] titles = {"Allegro", "Adagio", "Minuet", "Sonata", "Violin Live"};
      for (int i = 0; i < titles.length; i++) {
         assertEquals(titles[i], row(activity, i, R.id.row_title));
      }
      AudioItem first = activity.playlist.getItem(0);
      assertEquals("Test Quartet/Short Pieces/2011", first.getArtist() + "/" + first.getAlbum() + "/" + first.getYear());
      assertTrue(savedFile().exists());
      // A first start leaves the list saved to the file.
      assertEquals(PlaylistStatus.SAVED, Audio128564_PlaylistManager.getStatus(activity));
   }

   @Test
   public void savedPlaylistIsLoadedWithinItsAge() throws Exception {
      host.launch();
      host.close();
      // Edits the file that the first launch saved, so the second launch shows whether it loaded
      // the file rather than expanding.
      Files.writeString(savedFile().toPath(), Files.readString(savedFile().toPath()).replace("\"Adagio\"", "\"Saved Adagio\""));
      host.app.getSharedPreferences("com.zenlelio.violinmusic.AudioActivity", Context.MODE_PRIVATE).edit()
         .putString("REPEAT_MODE", "ALL_TRACKS").commit();
      Audio128564 loaded = host.launch();
      assertEquals("Saved Adagio", row(loaded, 1, R.id.row_title));
      // The repeat mode comes from preferences.
      assertEquals(RepeatMode.ALL_TRACKS, loaded.playlist.getRepeatMode());
      host.close();

      Files.writeString(savedFile().toPath(), Files.readString(savedFile().toPath()).replace("\"Saved Adagio\"", "\"Old Adagio\""));
      // Two days back is 172800000 ms, which is too old, so the launch expands again and shows
      // Adagio.
      savedFile().setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
      assertEquals("Adagio", row(host.launch(), 1, R.id.row_title));
      host.close();
      // A file that does not parse also falls back to expansion.
      Files.write(savedFile().toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
      assertEquals("Adagio", row(host.launch(), 1, R.id.row_title));
   }

   @Test
   public void offlineListIsTheAssetFolder() {
      ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no active network the list comes from the asset folder: three rows with adagio first,
      // no refresh item and no saved file.
      shadowOf(manager).setActiveNetworkInfo(null);
      Audio128564 activity = host.launch();
      assertEquals(3, activity.getListAdapter().getCount());
      assertEquals("adagio", row(activity, 0, R.id.row_title));
      assertNull(AndroidHost.optionsMenu(activity).findItem(R.id.refresh));
      assertFalse(savedFile().exists());
   }

   @Test
   public void refreshExpandsAgainWithTheSpinner() throws Exception {
      Audio128564 activity = host.launch();
      Playlist before = activity.playlist;
      Menu menu = AndroidHost.optionsMenu(activity);
      // Selected directly on the kept menu, without pumping, so the spinner can be seen while the
      // expansion runs.
      activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
      assertNotNull(menu.findItem(R.id.refresh).getActionView());
      host.pump();
      assertNull(menu.findItem(R.id.refresh).getActionView());
      // Refresh builds a new playlist object equal to the old one.
      assertTrue(activity.playlist != before && activity.playlist.sameAs(before));
   }

   @Test
   public void failedExpansionHidesTheSpinner() {
      Audio128564 activity = host.launch();
      Menu menu = AndroidHost.optionsMenu(activity);
      activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
      // Takes the EXPAND intent off the queue before any pump can deliver it, then puts another
      // array in place of the titles so that the expansion fails.
      Intent expand = host.shadowApp.getNextStartedService();
      expand.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.theme_names);
      // Delivered by hand with start id 99.
      host.service(Audio128564_PlaylistManager.class).onStartCommand(expand, 0, 99);
      host.pump();
      assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio128564_PlaylistManager.getStatus(activity));
      // The failure must still remove the spinner.
      assertNull(menu.findItem(R.id.refresh).getActionView());
   }

   @Test
   public void recreationAndRestartFollowTheSavedState() {
      ActivityController<Audio128564> controller = Robolectric.buildActivity(Audio128564.class);
      host.tap(host.launch(controller), 2);
      host.play(600);
      // Recreation keeps the playing track, the five rows and the player controls.
      controller.recreate();
      host.pump();
      Audio128564 activity = controller.get();
      assertNotNull(AndroidHost.optionsMenu(activity).findItem(R.id.refresh));
      assertEquals(5, activity.getListAdapter().getCount());
      assertEquals("Playing", row(activity, 2, R.id.row_state));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
      assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
      assertEquals("0:02", text(activity.findViewById(R.id.time_total), R.id.time_total));

      controller.stop();
      host.pump();
      // After a plain stop, restart is expected to queue LOAD; peek leaves the intent in the queue
      // for the pump.
      controller.restart();
      assertEquals("com.zenlelio.violinmusic.Audio128564.PlaylistManager.action.LOAD",
         host.shadowApp.peekNextStartedService().getAction());
      host.pump();
      controller.stop();
      host.pump();
      Intent expand = new Intent("com.zenlelio.violinmusic.Audio128564.PlaylistManager.action.EXPAND")
         .putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio128564_track_files)
         .putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio128564_track_titles)
         .putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio128564_track_descriptions)
         .putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio128564_track_types);
      // The manager's playlist is replaced by one that has only the path before the expand runs,
      // and restart then queues EXPAND instead of LOAD.
      Audio128564_PlaylistManager.setPlaylist(new PlaylistBuilder(activity).setPath("Audio128564/playlist_587808_495624_128564").build());
      host.service(Audio128564_PlaylistManager.class).onStartCommand(expand, 0, 99);
      host.pump();
      controller.restart();
      assertEquals("com.zenlelio.violinmusic.Audio128564.PlaylistManager.action.EXPAND",
         host.shadowApp.peekNextStartedService().getAction());
   }

   @Test
   public void newPlaylistKeepsThePlayingTrack() {
      Audio128564 activity = host.launch();
      host.tap(activity, 2);
      host.select(activity, R.id.refresh);
      AudioService service = host.service(AudioService.class);
      // After refresh the service plays from the same playlist object the screen shows, and the
      // playing row 2 stays current.
      assertTrue(service.getPlaylist() == activity.playlist);
      assertEquals(2, activity.playlist.getCurrentIndex());
      assertEquals("Playing", row(activity, 2, R.id.row_state));
   }
}

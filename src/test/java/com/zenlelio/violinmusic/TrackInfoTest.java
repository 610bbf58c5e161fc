/*
 * Robolectric tests of the track info dialog that context entry 6 opens for a row. They cover tags
 * read from an asset or a URL and the live stream's status page served by StreamServer. They also
 * cover error and cancelled loads, the dialog returning after recreation, and
 * StreamMetadata.parse's rules. Each test reads the newest dialog through ShadowDialog. Any server
 * a test starts on port 8765 is stopped afterwards.
 */
package com.zenlelio.violinmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.nio.file.Paths;

import streamserver.StreamServer;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
   final AndroidHost host = new AndroidHost();
   /**
    * Kept as a field and handed to host.launch so openDialogComesBackAfterRecreation can recreate
    * the screen and fetch the new instance with controller.get().
    */
   final ActivityController<Audio128564> controller = Robolectric.buildActivity(Audio128564.class);
   Audio128564 activity;
   StreamServer server;

   @Before
   public void launch() {
      activity = host.launch(controller);
   }

   @After
   public void stopServer() {
      // Runs even when a test fails, so port 8765 is free again for cancelledLoadShowsNothing's
      // socket; tests that start no server leave this null.
      if (server != null) {
         server.stop();
      }
   }

   static String text(Dialog dialog, int id) {
      return ((TextView) dialog.findViewById(id)).getText().toString();
   }

   /**
    * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
    */
   static boolean shown(Dialog dialog, int id) {
      return dialog.findViewById(id).getVisibility() == View.VISIBLE;
   }

   Dialog trackInfo(int position) {
      host.contextItem(activity, 6, position);
      return ShadowDialog.getLatestDialog();
   }

   @Test
   public void assetTrackInfoShowsItsTags() throws Exception {
      host.tags("allegro.ogg", "Allegro in A", "Test Quartet", "", "2011");
      Dialog dialog = trackInfo(0);
      assertTrue(dialog.isShowing());
      assertEquals("Allegro in A", text(dialog, R.id.title_text));
      assertEquals("Test Quartet", text(dialog, R.id.artist_text));
      assertFalse(shown(dialog, R.id.album_heading));
      assertEquals("2011", text(dialog, R.id.year_text));
      assertFalse(shown(dialog, R.id.shoutcast_text));
      assertEquals("A quick movement for string quartet.", text(dialog, R.id.description_text));
   }

   @Test
   public void remoteFileTrackInfoIsReadFromItsUrl() {
      // Only the album is registered for this URL, so the artist field must be hidden while the
      // title still reads Sonata.
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8765/files/sonata.ogg",
         new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Served Files");
      Dialog dialog = trackInfo(3);
      assertEquals("Sonata", text(dialog, R.id.title_text));
      assertEquals("Served Files", text(dialog, R.id.album_text));
      assertFalse(shown(dialog, R.id.artist_text));
   }

   @Test
   public void liveStreamTrackInfoShowsTheServerStatus() throws Exception {
      // No client opens /stream, so the server's current and unique listener counts stay 0 in the
      // status text below.
      server = StreamServer.start(8765, Paths.get("stubs/streamserver/files"), "Evening Concert");
      String nl = System.getProperty("line.separator");
      Dialog dialog = trackInfo(4);
      // The stream's name and the server's title are joined by a blank line, built from two
      // platform line separators.
      assertEquals("Violin Live" + nl + nl + "Evening Concert", text(dialog, R.id.title_text));
      assertEquals("Online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl + "Max listeners: 32"
         + nl + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
      ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      host.pump();
      assertFalse(dialog.isShowing() || activity.showingTrackInfo);

      // Reopening after the title changes must show the new one, so the status page is read afresh
      // on each open.
      server.setTitle("Night Concert");
      assertTrue(trackInfo(4).isShowing());
      assertEquals("Violin Live" + nl + nl + "Night Concert", activity.trackInfoTitle);
      assertTrue(activity.trackInfoShoutcast.startsWith("Online" + nl));
   }

   @Test
   public void unreadableTrackShowsTheErrorDialog() {
      // No server runs here; the first open of row 4 must give the error alert, and the second
      // must give the stream's own text with the status hidden.
      assertEquals("Unable to get the track info", text(trackInfo(4), android.R.id.message));
      Dialog stream = trackInfo(4);
      assertEquals("Violin Live", text(stream, R.id.title_text));
      assertEquals("Violin music streamed live.", text(stream, R.id.description_text));
      assertFalse(shown(stream, R.id.shoutcast_text));

      activity.playlist.add(new AudioItem("missing.ogg", "Missing", "", TrackType.AUDIO, "", "", ""));
      Dialog dialog = trackInfo(5);
      assertTrue(dialog.isShowing());
      assertEquals("Unable to get the track info", text(dialog, android.R.id.message));
   }

   @Test
   public void cancelledLoadShowsNothing() throws Exception {
      Dialog progress;
      // The socket is bound but never accepts or answers, so a request to port 8765 gets no reply
      // and the load is still pending when the progress dialog is cancelled; the looper is idled
      // inside the try, before the socket closes.
      try (ServerSocket silentServer = new ServerSocket(8765)) {
         // 6 and 4 are MenuBuilder.add's group and item ids, the same pair trackInfo(4) hands to
         // host.contextItem; calling the handler directly lets the progress dialog be taken before
         // anything is pumped.
         activity.onContextItemSelected(new com.android.internal.view.menu.MenuBuilder(activity).add(6, 4, 0, ""));
         progress = ShadowDialog.getLatestDialog();
         progress.cancel();
         shadowOf(Looper.getMainLooper()).idle();
      }
      host.pump();
      // No dialog may appear after the cancel, so the progress dialog must still be the newest.
      assertTrue(ShadowDialog.getLatestDialog() == progress);
      assertFalse(progress.isShowing() || activity.showingTrackInfo);
      assertNull(activity.pendingTask);
   }

   @Test
   public void openDialogComesBackAfterRecreation() throws Exception {
      host.tags("minuet.ogg", "Minuet", "Solo Violin", "Dances", "2013");
      host.tap(activity, 2);
      host.play(600);
      trackInfo(2);
      // The info dialog is open when the screen is recreated and must be shown again by the new
      // instance.
      controller.recreate();
      host.pump();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Solo Violin", text(dialog, R.id.artist_text));
      Audio128564 recreated = controller.get();
      assertTrue(recreated.showingTrackInfo);
      // The playlist is expanded again, since track info asks for a fresh one; the controls follow the player.
      assertEquals(View.VISIBLE, recreated.findViewById(R.id.pause).getVisibility());
      assertTrue(recreated.findViewById(R.id.seekbar).isEnabled());
      assertEquals("0:02", AndroidHost.text(recreated.findViewById(R.id.time_total), R.id.time_total));
   }

   @Test
   public void statusPageRules() {
      // Fields follow StreamServer's order of current, status, peak, max, unique, bitrate and
      // title, so peak is 3; the title keeps its comma, so everything after the sixth comma is the
      // title.
      StreamMetadata metadata = StreamMetadata.parse("<html><body>2,1,3,32,2,64,Bach, Partita</body></html>");
      assertEquals(3, metadata.getPeakListeners());
      assertEquals("Bach, Partita", metadata.getSongTitle());
      // Six fields with no title, or a non-number in a count field, both give null.
      assertNull(StreamMetadata.parse("2,1,3,32,2,64"));
      assertNull(StreamMetadata.parse("2,1,x,32,2,64,Title"));
   }
}

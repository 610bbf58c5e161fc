/*
 * Tests the download cache service end to end against a local server on port 8765, which serves
 * the stubs folder and a stream. Each test starts the server, launches the screen on its own
 * controller and takes the single AudioCacheService instance from the host. It then acts through
 * context items on the list, or by calling the service directly, and pumps after each act.
 * broadcasts returns the cache's broadcast actions since its last call, so tests can assert the
 * exact order of status changes.
 */
package com.zenlelio.violinmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
   /**
    * The served sonata file; the list shows it at row 3.
    */
   static final String SONATA = "http://localhost:8765/files/sonata.ogg";
   /**
    * The stream URL; the cancel test acts on it at row 4.
    */
   static final String STREAM = "http://localhost:8765/stream";

   final AndroidHost host = new AndroidHost();
   final ActivityController<Audio128564> controller = Robolectric.buildActivity(Audio128564.class);
   Audio128564 activity;
   AudioCacheService cache;
   StreamServer server;

   @Before
   public void launch() throws Exception {
      server = StreamServer.start(8765, Paths.get("stubs/streamserver/files"), "Violin Live");
      activity = host.launch(controller);
      // The same instance the activity binds to, since the host keeps one per class.
      cache = host.service(AudioCacheService.class);
   }

   @After
   public void stopServer() {
      server.stop();
   }

   List<String> broadcasts() {
      List<String> actions = new ArrayList<>();
      for (Intent intent : host.shadowApp.getBroadcastIntents()) {
         if (intent.getAction().startsWith("com.zenlelio.violinmusic.AudioCache.broadcast.")) {
            // 46 is the length of the prefix com.zenlelio.violinmusic.AudioCache.broadcast., so
            // only the short action name, such as DOWNLOADED, is kept.
            actions.add(intent.getAction().substring(46));
         }
      }
      // Clearing makes each call return only what came after the previous call.
      host.shadowApp.clearBroadcastIntents();
      return actions;
   }

   void send(String action, String extra, String value) {
      // Sent with the default category and the extra named com.zenlelio.violinmusic.extra.
      // followed by extra, then pumped so that receivers run before the test checks.
      Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.zenlelio.violinmusic.extra." + extra, value);
      activity.sendBroadcast(intent);
      host.pump();
   }

   @Test
   public void downloadCachesTheFileAndMarksTheRow() throws Exception {
      // Launching binds the cache service; the stop at the end must unbind it.
      assertTrue(activity.playlistServiceBound);
      host.contextItem(activity, 12, 3);
      // The item chosen on row 3 is expected to download the sonata, with status changes around
      // DOWNLOADING and DOWNLOADED.
      assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcasts());
      assertEquals(DownloadStatus.DOWNLOADED, cache.getStatus(SONATA));
      // The cached copy must match the served file byte for byte.
      assertArrayEquals(Files.readAllBytes(Paths.get("stubs/streamserver/files/sonata.ogg")),
         Files.readAllBytes(Paths.get(cache.getFilePath(SONATA))));
      assertEquals(android.view.View.VISIBLE, activity.getListView().getAdapter().getView(3, null, activity.getListView())
         .findViewById(R.id.row_downloaded).getVisibility());
      controller.stop();
      assertFalse(activity.playlistServiceBound);
   }

   @Test
   public void downloadAndPlayThroughTheServiceIntent() {
      // With the bound cache cleared, the item chosen on row 3 is expected to reach the player
      // through a started intent and play the sonata.
      activity.audioCacheService = null;
      host.contextItem(activity, 11, 3);
      AudioService player = host.service(AudioService.class);
      assertEquals("Sonata", player.getCurrentItem().getTitle());
      assertEquals(PlayerState.Playing, player.getState());
   }

   @Test
   public void cachedFileIsNotFetchedAgainWhileItExists() {
      assertTrue(cache.download(SONATA, false, false));
      host.pump();
      // Stopping the server shows that the second request is answered from the cache.
      server.stop();
      // Discards the first download's broadcasts.
      broadcasts();
      assertTrue(cache.download(SONATA, false, false));
      host.pump();
      assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcasts());

      // Once the file is gone the entry is fetched again, and with the server down that fetch ends
      // in ERROR.
      new File(cache.getFilePath(SONATA)).delete();
      cache.download(SONATA, false, false);
      host.pump();
      assertEquals(DownloadStatus.ERROR, cache.getStatus(SONATA));
   }

   @Test
   public void htmlIsRefused() {
      String page = "http://localhost:8765/files/notes.html";
      cache.download(page, false, false);
      host.pump();
      assertEquals(DownloadStatus.ERROR, cache.getStatus(page));
      assertTrue(broadcasts().contains("ERROR"));
      // A refused page leaves no file behind.
      assertFalse(new File(cache.getFilePath(page)).exists());
   }

   @Test
   public void cancelStopsTheDownloadAndRemovesTheFile() {
      cache.download(STREAM, false, false);
      // The 1500 ms cap ends the wait while the stream is still being read, so the status is still
      // DOWNLOADING.
      host.pump(1500);
      assertEquals(DownloadStatus.DOWNLOADING, cache.getStatus(STREAM));
      // The item on row 4 cancels the stream's download and deletes the partial file.
      host.contextItem(activity, 13, 4);
      assertEquals(DownloadStatus.CANCELLED, cache.getStatus(STREAM));
      assertFalse(new File(cache.getFilePath(STREAM)).exists());
   }

   @Test
   public void deleteRemovesTheFileAndResetsTheEntry() {
      cache.download(SONATA, false, false);
      host.pump();
      String path = cache.getFilePath(SONATA);
      broadcasts();
      host.contextItem(activity, 19, 3);
      assertFalse(new File(path).exists());
      assertFalse(cache.isCached(SONATA));
      // After deleting, the entry reports READY and is no longer cached.
      assertEquals(DownloadStatus.READY, cache.getStatus(SONATA));
      assertTrue(broadcasts().contains("DELETED"));
   }

   @Test
   public void cacheIsSavedAndLoadedAgain() {
      cache.download(SONATA, false, false);
      host.pump();
      // The position is set after the download and saved with the cache; it is set to 0 before
      // loading, so 1234 afterwards shows that the load restored it.
      cache.setPosition(SONATA, 1234);
      Intent save = new Intent("com.zenlelio.violinmusic.AudioCache.action.SAVE_CACHE", null, activity, AudioCacheService.class);
      // The service is called directly with start ids 1 and 2, without the host's queue.
      cache.onStartCommand(save.putExtra("com.zenlelio.violinmusic.extra.FILENAME", "first.dat"), 0, 1);
      host.pump();
      cache.setPosition(SONATA, 0);
      Intent load = new Intent("com.zenlelio.violinmusic.AudioCache.action.LOAD_CACHE", null, activity, AudioCacheService.class);
      cache.onStartCommand(load.putExtra("com.zenlelio.violinmusic.extra.FILENAME", "first.dat"), 0, 2);
      host.pump();
      assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED", "LOADED"), broadcasts());
      assertEquals(1234, cache.getItem(SONATA).position);
      assertTrue(cache.isCached(SONATA));

      // requestLoad records second.dat as pending at once; the pump then shows the current cache
      // saved and second.dat loaded, in that order, and the loaded cache has no sonata entry.
      cache.requestLoad("second.dat");
      assertEquals("second.dat", cache.pendingFileName);
      host.pump();
      assertEquals(List.of("SAVED", "LOADED"), broadcasts());
      assertEquals("second.dat", cache.loadedFileName);
      assertFalse(cache.contains(SONATA));
   }

   @Test
   public void staleRepliesAreIgnored() {
      // Each reply below names a file other than the one the cache waits for, so none of them may
      // change its state.
      cache.loadingFileName = "wanted.dat";
      send("com.zenlelio.violinmusic.AudioCacheLoader.broadcast.LOADED", "FILENAME", "other.dat");
      assertEquals("wanted.dat", cache.loadingFileName);
      cache.savingFileName = "saving.dat";
      cache.pendingFileName = "next.dat";
      send("com.zenlelio.violinmusic.AudioCacheSaver.broadcast.SAVED", "FILENAME", "other.dat");
      assertEquals("next.dat", cache.pendingFileName);
      // A downloader reply for a URL that was never requested must not create an entry.
      send("com.zenlelio.violinmusic.FileDownloader.broadcast.DOWNLOADED", "FROM_URI", SONATA);
      assertFalse(cache.contains(SONATA));
   }

   @Test
   public void noNetworkStartsNothing() {
      ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no active network, download refuses at once and nothing is broadcast.
      shadowOf(manager).setActiveNetworkInfo(null);
      assertFalse(cache.download(SONATA, false, false));
      host.pump();
      assertTrue(broadcasts().isEmpty());
   }
}

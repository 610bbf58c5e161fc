/*
 * Drives the app under Robolectric the way the system would. The constructor swaps AsyncTask's
 * pool executor for one that counts running tasks, gives every media source a fixed length, keys
 * asset sources by offset and registers binders for the app's bound services. Tests then launch or
 * close the screen and act on it through menus, taps and clicks. After each act they pump, which
 * idles the main looper, hands queued started services to the single instances kept in services,
 * and waits until no counted task runs. Call tags before launch so the tag reader finds the
 * metadata.
 */
package com.zenlelio.violinmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the part of Android's work that Robolectric leaves out: it runs each service that the app
 * starts or binds (one instance a class, as the system keeps), runs AsyncTasks on real threads
 * in Android's order and waits for them, and gives the media player and the tag reader the tracks' media info.
 */
public class AndroidHost {
   /**
    * Asset folder of the bundled tracks; tags opens files under it.
    */
   static final String FOLDER = "Audio128564/playlist_587808_495624_128564/";
   /**
    * Length in milliseconds that every media source reports; tests read it back as a seek bar
    * maximum of 2000 and a total time of 0:02.
    */
   static final int DURATION = 2000;

   final Application app = RuntimeEnvironment.getApplication();
   final ShadowApplication shadowApp = shadowOf(app);
   final Map<String, Service> services = new HashMap<>();
   /**
    * Counts tasks handed to the pool that have not finished yet; pump treats any count above zero
    * as busy.
    */
   private final AtomicInteger runningTasks = new AtomicInteger();
   private final ExecutorService pool = Executors.newCachedThreadPool();
   /**
    * Last start id given to onStartCommand; pump raises it before each delivery, so ids run 1, 2,
    * 3 over the host's life.
    */
   private int startId;
   /**
    * Controller of the screen that is up, or null; launch and close use it so that only one screen
    * is up at a time.
    */
   private ActivityController<Audio128564> current;

   public AndroidHost() {
      // Android's own serial executor hands the tasks of execute() to this pool one at a time, in order;
      // executeOnExecutor(THREAD_POOL_EXECUTOR) hands them beside those.
      ReflectionHelpers.setStaticField(AsyncTask.class, "THREAD_POOL_EXECUTOR", (Executor) task -> {
         // Counted before the task is submitted, so a pump that runs right after execute already
         // sees it, even before a thread picks it up.
         runningTasks.incrementAndGet();
         pool.execute(() -> {
            try {
               task.run();
            } finally {
               // Lowered in finally so that a task that throws still leaves the count; otherwise
               // pump would stay busy until its deadline.
               runningTasks.decrementAndGet();
            }
         });
      });
      // Every source gets DURATION and no preparation delay, so prepare completes as soon as the
      // looper runs.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
      // Asset file descriptors become the key asset@offset, which is the same key that tags
      // registers metadata under.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      // With false, unbinding does not call the app's onServiceDisconnected.
      shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
      // AudioService answers two actions; service keeps one instance, so both binds reach the same
      // binder.
      bindable(AudioService.class, "com.zenlelio.violinmusic.audio.action.START");
      bindable(AudioService.class, "com.zenlelio.violinmusic.audio.action.PLAY");
      bindable(AudioCacheService.class, "com.zenlelio.violinmusic.AudioCache.action.START");
   }

   private void bindable(Class<? extends Service> type, String action) {
      ComponentName name = new ComponentName(app, type);
      // service(type) creates the instance here, at registration, so the binder given to bound
      // clients and the object that later gets started intents are the same.
      shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name,
         service(type).onBind(null));
   }

   @SuppressWarnings("unchecked")
   <T extends Service> T service(Class<T> type) {
      // Keyed by class name: the first call builds and creates the service, and later calls return
      // that instance without a second onCreate.
      return (T) services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create().get());
   }

   /** Tags of a bundled track, as MediaMetadataRetriever reads them from the file. */
   void tags(String file, String title, String artist, String album, String year) throws IOException {
      // Opening fails with IOException if the file is not in FOLDER; the key matches the transform
      // set in the constructor.
      String source = "asset@" + app.getAssets().openFd(FOLDER + file).getStartOffset();
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
   }

   Audio128564 launch() {
      return launch(Robolectric.buildActivity(Audio128564.class));
   }

   /** Starts the screen; one that is already up is closed first, as when the user leaves it. */
   Audio128564 launch(ActivityController<Audio128564> controller) {
      // Passing the controller that is already up skips the close and runs setup on it again.
      if (current != controller) {
         close();
      }
      current = controller;
      // setup runs create, start, post-create and resume and makes the window visible; pump then
      // lets the work those steps began finish.
      controller.setup();
      pump();
      return controller.get();
   }

   /** Closes the screen that is up, as when the user leaves it. */
   void close() {
      if (current != null) {
         // Pumps before current is cleared, so that the services and tasks the teardown starts run
         // before the next launch.
         current.pause().stop().destroy();
         pump();
         current = null;
      }
   }

   /** Runs the system's side until the app is idle: broadcasts, started services, tasks. */
   void pump() {
      pump(20000);
   }

   void pump(long maxWaitMillis) {
      // The wait is bounded: once the deadline passes, pump returns even if tasks still run, which
      // lets a test stop in the middle of a download by giving a short wait.
      long deadline = System.currentTimeMillis() + maxWaitMillis;
      boolean busy = true;
      while (busy && System.currentTimeMillis() < deadline) {
         // Busy is read both before and after the looper idles, so a task started by a message
         // handled in this pass keeps the loop going.
         busy = runningTasks.get() > 0;
         shadowOf(Looper.getMainLooper()).idle();
         busy |= runningTasks.get() > 0;
         // Drains the queued started services in order; a service started from another service's
         // onStartCommand is picked up in the same loop.
         for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            busy = true;
            try {
               // The class is loaded by name and passed to service, so the same instance that
               // bound clients see gets the intent; an unknown class fails the test.
               service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                  .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
               throw new AssertionError(e);
            }
         }
         // Only a busy pass sleeps; a pass with no running task and no started service ends the
         // loop. The 5 ms sleep gives the pool threads time to progress.
         if (busy) {
            try {
               Thread.sleep(5);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
         }
      }
   }

   /** The options menu as the action bar builds and prepares it. */
   static Menu optionsMenu(Audio128564 activity) {
      MenuBuilder menu = new MenuBuilder(activity);
      // Creating and then preparing the panel gives the items the checked or hidden state that the
      // activity's prepare step sets; each call builds a fresh menu.
      activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
      activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
      return menu;
   }

   void select(Audio128564 activity, int itemId) {
      // The item is looked up in a newly prepared menu, so a hidden item gives null here.
      activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(itemId));
      pump();
   }

   /** The context menu item of that group, chosen on the row at that position. */
   void contextItem(Audio128564 activity, int group, int position) {
      // A bare item whose group is the group and whose item id is the row position, with no menu
      // info attached.
      activity.onContextItemSelected(new MenuBuilder(activity).add(group, position, 0, ""));
      pump();
   }

   void tap(Audio128564 activity, int row) {
      // No row view is passed; the row number is given as both the position and the id.
      activity.getListView().performItemClick(null, row, row);
      pump();
   }

   void click(Audio128564 activity, int viewId) {
      activity.findViewById(viewId).performClick();
      pump();
   }

   /** Lets the player play on for that long. */
   void play(long millis) {
      // Moves the main looper's clock on by millis, running the messages that come due, then
      // pumps.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
      pump();
   }

   static String text(View parent, int id) {
      return ((TextView) parent.findViewById(id)).getText().toString();
   }

   /** The text of a view of the row at that position, as the list draws it. */
   static String row(Audio128564 activity, int position, int id) {
      ListView list = activity.getListView();
      // Asks the adapter for a new view with no recycled one, so the text shows the adapter's
      // current data.
      return text(list.getAdapter().getView(position, null, list), id);
   }
}

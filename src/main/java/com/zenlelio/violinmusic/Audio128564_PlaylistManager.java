/*
 * Runs LOAD, EXPAND and SAVE requests, each as one Work task started from onStartCommand, on a
 * playlist kept in static fields shared with the rest of the app. LOAD reads a JSON file into a
 * new Playlist, EXPAND fills the current playlist from string array resources and asset tags, and
 * SAVE writes it back as JSON. Each task's onPostExecute updates status and playlist, sends its
 * broadcasts and stops the service once no task is left running.
 */
package com.zenlelio.violinmusic;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, expands and saves the playlist of Audio128564 off the main thread, and broadcasts how
 * each ended. The playlist is handed over in both directions through setPlaylist/getPlaylist.
 */
public class Audio128564_PlaylistManager extends Service {
   static final String ACTION = "com.zenlelio.violinmusic.Audio128564.PlaylistManager.action.";
   static final String BROADCAST = "com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.";
   static final String EXTRA = "com.zenlelio.violinmusic.PlaylistManager.extra.";

   /**
    * Static, so the playlist and status outlive any one service instance and getPlaylist and
    * getStatus can read them while the service is stopped.
    */
   private static Playlist playlist;
   private static PlaylistStatus status = PlaylistStatus.NONE;
   /**
    * Number of Work tasks started and not yet finished; it rises in start and falls in
    * onPostExecute, and the service stops itself when it reaches 0.
    */
   private static int running;

   public static void setPlaylist(Playlist newPlaylist) {
      playlist = newPlaylist;
   }

   public static Playlist getPlaylist() {
      return playlist;
   }

   public static PlaylistStatus getStatus(android.content.Context context) {
      return status;
   }

   public static boolean isBusy(android.content.Context context) {
      return running > 0;
   }

   public static boolean isExpanding(android.content.Context context) {
      return status == PlaylistStatus.EXPANDING;
   }

   public static boolean isSaving(android.content.Context context) {
      return status == PlaylistStatus.SAVING;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      String fileName = intent.getStringExtra(EXTRA + "FILENAME");
      if ((ACTION + "LOAD").equals(action)) {
         start(new Work(PlaylistStatus.LOADING, fileName, null, intent));
      } else if ((ACTION + "EXPAND").equals(action)) {
         // EXPAND passes the current playlist even when it is null; expand then throws and the
         // task ends as ERROR_EXPANDING.
         start(new Work(PlaylistStatus.EXPANDING, fileName, playlist, intent));
      } else if ((ACTION + "SAVE").equals(action) && playlist != null) {
         start(new Work(PlaylistStatus.SAVING, fileName, playlist, intent));
      }
      return START_NOT_STICKY;
   }

   private void start(Work work) {
      running++;
      status = work.task;
      work.execute();
   }

   private void broadcast(String name, PlaylistStatus errorStatus) {
      Intent intent = new Intent(BROADCAST + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (errorStatus != null) {
         intent.putExtra(EXTRA + "STATUS", errorStatus.name());
      }
      sendBroadcast(intent);
   }

   /**
    * One LOAD, EXPAND or SAVE. The result is the playlist loaded, expanded or saved, or null when
    * that failed.
    */
   private final class Work extends AsyncTask<Void, Void, Playlist> {
      final PlaylistStatus task;
      final String fileName;
      final Playlist target;
      final Intent intent;
      final boolean saveWanted;
      boolean expanded;
      boolean saved;

      Work(PlaylistStatus task, String fileName, Playlist target, Intent intent) {
         this.task = task;
         this.fileName = fileName;
         this.target = target;
         this.intent = intent;
         // An EXPAND with SAVE_AFTER_EXPANDING writes the expanded playlist to the same fileName
         // once expanding succeeds.
         saveWanted = task == PlaylistStatus.SAVING || intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
      }

      @Override
      protected Playlist doInBackground(Void... params) {
         try {
            if (task == PlaylistStatus.LOADING) {
               // MAX_AGE_MILLISECS defaults to 0, so without it a file modified even 1 ms ago
               // counts as too old and null is returned.
               return load(fileName, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            }
            if (task == PlaylistStatus.EXPANDING) {
               expand(target, intent);
               expanded = true;
            }
            // The save runs only after a successful expand, because an expand failure throws past
            // it; a failed expand therefore never overwrites the file.
            if (saveWanted) {
               save(target, fileName);
               saved = true;
            }
            return target;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }

      @Override
      protected void onPostExecute(Playlist result) {
         running--;
         if (task == PlaylistStatus.LOADING) {
            // A missing, too old or unreadable file all give NOT_LOADED, and the previous playlist
            // stays in place.
            status = result != null ? PlaylistStatus.LOADED : PlaylistStatus.NOT_LOADED;
            if (result != null) {
               playlist = result;
            }
            broadcast(result != null ? "PLAYLIST_LOADED" : "PLAYLIST_NOT_LOADED", null);
         } else if (task == PlaylistStatus.EXPANDING && !expanded) {
            status = PlaylistStatus.ERROR_EXPANDING;
            broadcast("ERROR", status);
         } else {
            // An expand that succeeded followed by a save that failed sends PLAYLIST_EXPANDED and
            // then an ERROR broadcast, leaving status at ERROR_SAVING.
            if (expanded) {
               playlist = target;
               status = PlaylistStatus.EXPANDED;
               broadcast("PLAYLIST_EXPANDED", null);
            }
            if (saved) {
               status = PlaylistStatus.SAVED;
               broadcast("PLAYLIST_SAVED", null);
            } else if (saveWanted) {
               status = PlaylistStatus.ERROR_SAVING;
               broadcast("ERROR", status);
            }
         }
         // Stops only when no other task is still running, so a finished LOAD does not end a SAVE
         // in progress.
         if (running == 0) {
            stopSelf();
         }
      }
   }

   /**
    * Fills the empty playlist from the four string arrays named in the intent, with each asset's
    * artist, album and year from its tags.
    */
   final void expand(Playlist target, Intent intent) throws IOException {
      // A missing resource id extra defaults to 0, for which getStringArray throws, so the task
      // fails as ERROR_EXPANDING.
      String[] files = getResources().getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
      String[] titles = getResources().getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
      String[] descriptions = getResources().getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
      String[] types = getResources().getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
      // The four arrays are read in parallel by index, so each needs the same length; for example
      // 5 files with 4 titles throws before any item is added.
      if (target == null || titles.length != files.length || descriptions.length != files.length
         || types.length != files.length) {
         throw new IOException("The playlist arrays do not match");
      }
      for (int i = 0; i < files.length; i++) {
         // Artist, album and year in that order; a URL track, or a tag the retriever lacks, keeps
         // an empty string.
         String[] tags = {"", "", ""};
         if (!files[i].contains("://")) {
            AssetFileDescriptor descriptor = getAssets().openFd(target.getFolder() + "/" + files[i]);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
               retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
               int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                  MediaMetadataRetriever.METADATA_KEY_YEAR};
               for (int k = 0; k < keys.length; k++) {
                  String value = retriever.extractMetadata(keys[k]);
                  tags[k] = value == null ? "" : value;
               }
            } finally {
               retriever.release();
               descriptor.close();
            }
         }
         // The track type names in the resource must match TrackType constants exactly, or valueOf
         // throws and the expand fails.
         target.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i]), tags[0], tags[1], tags[2]));
      }
   }

   /**
    * The playlist saved in the file, or null when the file is missing or older than maxAgeMillis.
    */
   final Playlist load(String fileName, long maxAgeMillis) throws IOException, JSONException {
      File file = new File(getFilesDir(), fileName);
      // Example: maxAgeMillis 60000 and a file last modified 90000 ms ago gives 90000 > 60000, so
      // null is returned as if the file were missing.
      if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
         return null;
      }
      // Reads the whole file as UTF-8 JSON; a missing key or a bad enum name throws, which the
      // task reports as NOT_LOADED.
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
      Playlist loaded = new Playlist(json.getString("path"), json.getString("owner"),
         PlaylistSource.valueOf(json.getString("source")), PlaylistMode.valueOf(json.getString("playlistMode")),
         RepeatMode.valueOf(json.getString("repeatMode")));
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
         JSONObject item = items.getJSONObject(i);
         loaded.add(new AudioItem(item.getString("uri"), item.getString("title"), item.getString("description"),
            TrackType.valueOf(item.getString("type")), item.getString("artist"), item.getString("album"),
            item.getString("year")));
      }
      List<Integer> order = new ArrayList<Integer>();
      JSONArray jsonOrder = json.getJSONArray("order");
      for (int i = 0; i < jsonOrder.length(); i++) {
         order.add(jsonOrder.getInt(i));
      }
      loaded.setOrder(order);
      loaded.setCurrentIndex(json.getInt("current"));
      loaded.setPlayerState(PlayerState.valueOf(json.getString("playerState")));
      return loaded;
   }

   /**
    * Writes the same keys that load reads, so a field added here must also be read there; the file
    * is replaced whole.
    */
   final void save(Playlist source, String fileName) throws IOException, JSONException {
      JSONArray items = new JSONArray();
      for (int i = 0; i < source.size(); i++) {
         AudioItem item = source.getItem(i);
         items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
            .put("description", item.getDescription()).put("type", item.getTrackType().name())
            .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
      }
      JSONObject json = new JSONObject().put("path", source.getPath()).put("owner", source.getOwnerClassName())
         .put("source", source.getSource().name()).put("playlistMode", source.getPlaylistMode().name())
         .put("repeatMode", source.getRepeatMode().name()).put("playerState", source.getPlayerState().name())
         .put("current", source.getCurrentIndex()).put("order", new JSONArray(source.playOrder())).put("items", items);
      Files.write(new File(getFilesDir(), fileName).toPath(), json.toString().getBytes("UTF-8"));
   }
}

/*
 * Collects playlist settings through chained setters and turns them into a Playlist in build().
 * The defaults are an empty path and owner name, automatic source, sequential order and repeat
 * off, so build() works with any subset of the setters called. Only when an activity is set does
 * build() read the asset folder, one track per file.
 */
package com.zenlelio.violinmusic;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

/**
 * Builds a Playlist. With an activity the tracks are the files of the asset folder at the path,
 * titled by file name; without one the playlist is empty, for the playlist manager to fill.
 */
public class PlaylistBuilder {
   private final Context context;
   private String path = "";
   private Activity activity;
   private PlaylistSource source = PlaylistSource.AUTOMATIC;
   private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
   private RepeatMode repeatMode = RepeatMode.OFF;
   private String ownerClassName = "";

   public PlaylistBuilder(Context context) {
      this.context = context;
   }

   public PlaylistBuilder setPath(String path) {
      this.path = path;
      return this;
   }

   public PlaylistBuilder setActivity(Activity activity) {
      this.activity = activity;
      return this;
   }

   public PlaylistBuilder setSource(PlaylistSource source) {
      this.source = source;
      return this;
   }

   public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
      this.playlistMode = playlistMode;
      return this;
   }

   public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
      this.repeatMode = repeatMode;
      return this;
   }

   public PlaylistBuilder setOwnerClassName(String ownerClassName) {
      this.ownerClassName = ownerClassName;
      return this;
   }

   public Playlist build() {
      Playlist playlist = new Playlist(path, ownerClassName, source, playlistMode, repeatMode);
      if (activity != null) {
         try {
            for (String file : context.getAssets().list(path)) {
               // The title drops only the last extension: "air.ogg" gives "air", "a.b.ogg" gives
               // "a.b", and a name with no dot or only a leading dot is kept whole.
               int dot = file.lastIndexOf('.');
               String title = dot > 0 ? file.substring(0, dot) : file;
               playlist.add(new AudioItem(file, title, "", TrackType.AUDIO, "", "", ""));
            }
         } catch (IOException e) {
            // A listing failure is only printed; build() still returns the playlist, without the
            // folder's tracks.
            e.printStackTrace();
         }
      }
      return playlist;
   }
}

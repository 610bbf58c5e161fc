/*
 * Copies the tags read for one item into the activity's track info fields and shows them; a null
 * result runs the error path instead.
 */
package com.zenlelio.violinmusic;

/**
 * Shows the tags that AssetInfoLoader or FileInfoLoader read, or the error dialog when there
 * are none.
 */
public class FileInfoListener {
   final Audio128564 activity;
   final AudioItem item;

   public FileInfoListener(Audio128564 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   void onFileInfo(String[] tags) {
      if (tags == null) {
         new TrackInfoErrorRunnable(activity, item).run();
         return;
      }
      // An empty title tag falls back to the item's title; artist, album and year stay empty when
      // missing.
      activity.trackInfoTitle = tags[0].length() > 0 ? tags[0] : item.getTitle();
      activity.trackInfoArtist = tags[1];
      activity.trackInfoAlbum = tags[2];
      activity.trackInfoYear = tags[3];
      // Files have no Shoutcast info, so this field is blanked rather than keeping a value from an
      // earlier stream.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.getDescription();
      // The pending load and item are cleared before the info is shown.
      Audio128564.clearPendingTask(activity);
      Audio128564.clearPendingItem(activity);
      ShowTrackInfoRunnable.show(activity);
   }
}

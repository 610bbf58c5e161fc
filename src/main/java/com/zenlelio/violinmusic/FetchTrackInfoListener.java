/*
 * Receives TrackInfoLoader's result for one stream item and either hands the metadata to
 * Audio128564 or records the failed URI and runs the error path.
 */
package com.zenlelio.violinmusic;

/**
 * Shows the status of a live stream once TrackInfoLoader has it, or the error dialog.
 */
public class FetchTrackInfoListener {
   final Audio128564 activity;
   final AudioItem item;

   public FetchTrackInfoListener(Audio128564 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   void onTrackInfo(StreamMetadata metadata) {
      Audio128564.postTrackInfo(activity, item, metadata);
   }

   void onError() {
      activity.lastFailedStreamUri = item.getUri();
      new TrackInfoErrorRunnable(activity, item).run();
   }
}

/*
 * Immutable holder of six integer figures and a song title, made by parse from page text or taken
 * as the shared empty value. parse strips tags, splits the text into at most seven fields and
 * converts the first six, returning null instead of throwing on a malformed page.
 */
package com.zenlelio.violinmusic;

/**
 * The figures of a stream server's status page /7.html, whose body reads
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class StreamMetadata {
   private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

   private final int currentListeners;
   private final int status;
   private final int peakListeners;
   private final int maxListeners;
   private final int uniqueListeners;
   private final int bitrate;
   private final String songTitle;

   StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                  int bitrate, String songTitle) {
      this.currentListeners = currentListeners;
      this.status = status;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
   }

   /**
    * The shared instance that stands for no figures.
    */
   public static StreamMetadata empty() {
      return EMPTY;
   }

   /**
    * Reads a 7.html page, with or without its HTML tags; null when it has fewer than seven fields
    * or a figure that is not a number. The song title may hold commas.
    */
   public static StreamMetadata parse(String page) {
      // The limit of 7 keeps commas inside the title: "12,1,30,100,9,128,Air, Op. 3" gives six
      // figures and "Air, Op. 3". Tags are removed first, so a page wrapped in body tags reads as
      // plain text.
      String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
      // An empty page splits into a single field and so yields null.
      if (fields.length < 7) {
         return null;
      }
      int[] figures = new int[6];
      try {
         // Each figure is trimmed first, so spaces around commas are allowed; an empty or
         // non-numeric figure ends the parse with null.
         for (int i = 0; i < figures.length; i++) {
            figures[i] = Integer.parseInt(fields[i].trim());
         }
      } catch (NumberFormatException e) {
         return null;
      }
      return new StreamMetadata(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], fields[6].trim());
   }

   public int getCurrentListeners() {
      return currentListeners;
   }

   public int getStatus() {
      return status;
   }

   public int getPeakListeners() {
      return peakListeners;
   }

   public int getMaxListeners() {
      return maxListeners;
   }

   public int getUniqueListeners() {
      return uniqueListeners;
   }

   public int getBitrate() {
      return bitrate;
   }

   public String getSongTitle() {
      return songTitle;
   }
}

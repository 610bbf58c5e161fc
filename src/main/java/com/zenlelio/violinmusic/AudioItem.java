/*
 * Holds one immutable track and classifies it by URI: isAsset, hasShareableUri and isDownloadable
 * build on each other, and writeToParcel and CREATOR carry all seven fields as strings in one
 * fixed order.
 */
package com.zenlelio.violinmusic;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's URI is its file name inside the playlist folder; any other
 * URI is a URL.
 */
public class AudioItem implements Parcelable {
   private final String uri;
   private final String title;
   private final String description;
   private final TrackType trackType;
   private final String artist;
   private final String album;
   private final String year;

   public AudioItem(String uri, String title, String description, TrackType trackType,
                    String artist, String album, String year) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
      this.artist = artist;
      this.album = album;
      this.year = year;
   }

   public String getUri() {
      return uri;
   }

   public String getTitle() {
      return title;
   }

   public String getDescription() {
      return description;
   }

   public TrackType getTrackType() {
      return trackType;
   }

   public String getArtist() {
      return artist;
   }

   public String getAlbum() {
      return album;
   }

   public String getYear() {
      return year;
   }

   /**
    * Any URI without "://" counts as an asset, for example "track1.mp3"; a null URI is not an
    * asset.
    */
   public boolean isAsset() {
      return uri != null && !uri.contains("://");
   }

   public boolean isDownloadable() {
      // A live stream is never downloadable, even with a URL.
      return hasShareableUri() && !trackType.isLiveStream();
   }

   public boolean hasShareableUri() {
      // An empty URI already counts as an asset, so it is not shareable either.
      return uri != null && uri.length() > 0 && !isAsset();
   }

   /**
    * The same track: both null, or the same URI and title.
    */
   public static boolean isSameItem(AudioItem a, AudioItem b) {
      // One null and one not gives false; both null gives true.
      if (a == null || b == null) {
         return a == b;
      }
      // Description, track type and tags are ignored, so two entries with the same URI and title
      // count as one track.
      return TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // The order of these writes is the order CREATOR reads them in; the track type travels as
      // its constant name.
      out.writeString(uri);
      out.writeString(title);
      out.writeString(description);
      out.writeString(trackType.name());
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
            in.readString(), in.readString(), in.readString());
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}

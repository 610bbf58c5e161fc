/*
 * Drives one MediaPlayer at a time from start commands (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and
 * from bound callers that set the playlist, seek or change modes. play always releases the old
 * player, builds a new one and prepares it asynchronously; onPrepared starts playback,
 * onCompletion asks the playlist for the next track, and onError stops with an error broadcast.
 * Every state change goes through setState, which also stores the state in the playlist and
 * broadcasts it with the player type.
 */
package com.zenlelio.violinmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist with MediaPlayer, moves along the playlist by its modes, and
 * broadcasts the player's state, position, title, track and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
   MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
   static final String ACTION = "com.zenlelio.violinmusic.audio.action.";
   static final String BROADCAST = "com.zenlelio.violinmusic.broadcast.";
   static final String EXTRA = "com.zenlelio.violinmusic.extra.";

   /**
    * Null while stopped; replaced by play and released by releasePlayer.
    */
   private MediaPlayer player;
   private Playlist playlist;
   /**
    * Goes from Preparing to Playing in onPrepared, between Playing and Paused on PAUSE and PLAY,
    * and to Stopped on stop or failure.
    */
   private PlayerState state = PlayerState.Stopped;
   /**
    * Used only while no playlist is set; once one is, getRepeatMode returns the playlist's.
    */
   private RepeatMode repeatMode = RepeatMode.OFF;
   private AudioItem currentItem;
   /**
    * True only between onPrepared and the next release, guarding every call that needs a prepared
    * player.
    */
   private boolean prepared;
   private boolean autoPlay;
   private int playerType;

   /**
    * Plays a track that AudioCacheService reports downloaded or already cached, when asked to.
    */
   private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Only a broadcast asking for auto-play and naming a URI in the current playlist starts
         // playback, from the cached file at TO_PATH.
         if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) && playlist != null) {
            int index = playlist.indexOfUri(intent.getStringExtra(EXTRA + "FROM_URI"));
            if (index != -1) {
               play(index, intent.getStringExtra(EXTRA + "TO_PATH"));
            }
         }
      }
   };

   public String getPlayAction() {
      return ACTION + "PLAY";
   }

   public String getPauseAction() {
      return ACTION + "PAUSE";
   }

   public String getStopAction() {
      return ACTION + "STOP";
   }

   public String getPreviousAction() {
      return ACTION + "PREVIOUS";
   }

   public String getNextAction() {
      return ACTION + "NEXT";
   }

   @Override
   public void onCreate() {
      super.onCreate();
      IntentFilter filter = new IntentFilter("com.zenlelio.violinmusic.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.zenlelio.violinmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // From Android 13 the receiver is registered as not exported, so other apps' broadcasts do
      // not reach it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         registerReceiver(cacheReceiver, filter);
      }
   }

   @Override
   public void onDestroy() {
      unregisterReceiver(cacheReceiver);
      releasePlayer();
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioService>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      // Without a PLAYER_TYPE extra the last value is kept; it is echoed in every STATE_CHANGED
      // broadcast.
      playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
      if (getPlayAction().equals(action)) {
         int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
         // Resumes only when paused on that same index and track; for example, paused on index 2,
         // PLAY for 2 resumes, while PLAY for 3 starts track 3 from its beginning.
         if (state == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)
            && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
         } else if (playlist != null && playlist.isValidIndex(index)) {
            play(index, null);
         }
      } else if (getPauseAction().equals(action)) {
         // A player still preparing cannot be paused; the request is dropped.
         if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
         }
      } else if (getStopAction().equals(action)) {
         stop();
      } else if (getNextAction().equals(action) && playlist != null) {
         playOrStop(playlist.next(TrackAdvance.MANUAL));
      } else if (getPreviousAction().equals(action) && playlist != null) {
         playOrStop(playlist.previous());
      }
      return START_NOT_STICKY;
   }

   /**
    * A -1 index stops playback; any other index is played from the start.
    */
   private void playOrStop(int index) {
      if (index == -1) {
         stop();
      } else {
         play(index, null);
      }
   }

   /**
    * Starts the track at that index: from the file at path when given, else an asset from the
    * playlist folder or the track's URI.
    */
   private void play(int index, String path) {
      // The old player is released first, so at most one MediaPlayer exists and callbacks for an
      // earlier track cannot arrive.
      releasePlayer();
      playlist.setCurrentIndex(index);
      currentItem = playlist.getItem(index);
      player = new MediaPlayer();
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      // TRACK_CHANGED and the now-playing text go out before the source is set, so listeners learn
      // of the new track even when opening it then fails.
      broadcast("TRACK_CHANGED");
      broadcastNowPlayingText();
      try {
         if (path != null) {
            player.setDataSource(path);
         } else if (currentItem.isAsset()) {
            AssetFileDescriptor descriptor = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // MediaPlayer keeps its own reference to the descriptor, so closing it right after
            // setDataSource is allowed.
            descriptor.close();
         } else {
            player.setDataSource(currentItem.getUri());
         }
         // Preparing is broadcast before prepareAsync so the state already reads Preparing if
         // onPrepared or onError arrives.
         setState(PlayerState.Preparing);
         player.prepareAsync();
      } catch (Exception e) {
         e.printStackTrace();
         fail();
      }
   }

   private void stop() {
      releasePlayer();
      setState(PlayerState.Stopped);
   }

   private void releasePlayer() {
      prepared = false;
      if (player != null) {
         player.release();
         player = null;
      }
   }

   private void fail() {
      String title = currentItem == null ? "" : currentItem.getTitle();
      stop();
      Intent intent = new Intent(BROADCAST + "ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
      sendBroadcast(intent);
   }

   private void setState(PlayerState newState) {
      // The state is mirrored into the playlist so that saving the playlist records whether a
      // track was playing.
      state = newState;
      if (playlist != null) {
         playlist.setPlayerState(newState);
      }
      Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA + "STATE", newState.name());
      intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
      sendBroadcast(intent);
   }

   private void broadcast(String name) {
      Intent intent = new Intent(BROADCAST + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      sendBroadcast(intent);
   }

   private void broadcastNowPlayingText() {
      Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
      sendBroadcast(intent);
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer) {
      prepared = true;
      // Playback begins only here, once the asynchronous prepare has finished.
      mediaPlayer.start();
      setState(PlayerState.Playing);
   }

   /**
    * At a track's end the playlist's modes choose the next track, or the player stops.
    */
   @Override
   public void onCompletion(MediaPlayer mediaPlayer) {
      // With no playlist the player stops.
      playOrStop(playlist == null ? -1 : playlist.next(TrackAdvance.AUTOMATIC));
   }

   @Override
   public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
      fail();
      // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
      // and advance to the next track.
      return true;
   }

   /**
    * The title of the current track, its URI when it has none, or no_track.
    */
   public String getNowPlayingText() {
      if (currentItem == null) {
         return getString(R.string.no_track);
      }
      String title = currentItem.getTitle();
      // An empty or null title falls back to the URI.
      return title != null && title.length() > 0 ? title : currentItem.getUri();
   }

   public PlayerState getState() {
      return state;
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   /**
    * Gives the playlist the player's state; with auto-play on, a stopped player
    * starts the playlist's current track.
    */
   public void refreshPlaylist() {
      if (playlist != null) {
         playlist.setPlayerState(state);
         // Only a stopped player with a current track is started; a playing or paused one is left
         // alone.
         if (autoPlay && state == PlayerState.Stopped && playlist.getCurrentItem() != null) {
            play(playlist.getCurrentIndex(), null);
         }
      }
   }

   public void setAutoPlay(boolean autoPlay) {
      this.autoPlay = autoPlay;
   }

   public void seekTo(int position) {
      // Ignored until the player is prepared, and then no POSITION_CHANGED is sent.
      if (prepared) {
         player.seekTo(position);
         Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA + "SEEK_POSITION", position);
         sendBroadcast(intent);
      }
   }

   public void setRepeatMode(RepeatMode repeatMode) {
      // Stored locally as well, so the mode survives until a playlist is set; setPlaylist does not
      // copy it over.
      this.repeatMode = repeatMode;
      if (playlist != null) {
         playlist.setRepeatMode(repeatMode);
      }
   }

   public RepeatMode getRepeatMode() {
      return playlist != null ? playlist.getRepeatMode() : repeatMode;
   }

   public PlaylistMode getPlaylistMode() {
      // Without a playlist the mode reads as SEQUENTIAL.
      return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
   }

   public boolean isStopped() {
      return state == PlayerState.Stopped;
   }

   public boolean isPaused() {
      return state == PlayerState.Paused;
   }

   public boolean isPrepared() {
      return prepared;
   }

   public boolean isPlaying() {
      return state == PlayerState.Playing;
   }

   public int getDuration() {
      // -1 when not prepared, for both duration and position.
      return prepared ? player.getDuration() : -1;
   }

   public int getPosition() {
      return prepared ? player.getCurrentPosition() : -1;
   }

   public AudioItem getCurrentItem() {
      return currentItem;
   }
}

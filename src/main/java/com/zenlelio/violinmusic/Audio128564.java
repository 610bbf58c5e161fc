/*
 * Shows a fixed playlist of tracks as a list and gives it player controls: play, pause, previous,
 * next, shuffle and repeat toggles, a seek bar with elapsed and total time, and per-row context
 * actions such as ringtone, share, download and track info. Playback runs in AudioService and
 * downloads in AudioCacheService; both are bound in onStart and unbound in onStop, and broadcast
 * receivers registered in the same window report state, position, ringtone and playlist-manager
 * events back to the activity. The playlist is either built at once with PlaylistBuilder or, when
 * expandable, loaded, expanded and saved by Audio128564_PlaylistManager through intents, with
 * results returning as broadcasts. Shuffle and repeat choices are kept in a shared preferences
 * file and pushed to both the activity's playlist and the service's playlist. List rows map to
 * playlist indices by adding listOffset, and the static helpers at the end let helper classes
 * reach the activity's private state.
 */
package com.zenlelio.violinmusic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * SherlockListActivity with audio playback
 */
public class Audio128564 extends SherlockListActivity implements View.OnClickListener {
   /**
    * -1 means the theme has not been looked up yet; onCreate fills it from PlaybackUtils only
    * while it is still -1, so a value set before onCreate is kept.
    */
   int themeIndex = -1;
   private static boolean enabled = true;
   /**
    * Shared by every instance of the activity; onCreate asks it for the "list" configuration when
    * setting up the action bar.
    */
   private static ActionBarHelper actionBarHelper = new ActionBarHelper();
   /**
    * Re-read from PodcastPreferences on every onStart, so a preference change takes effect the
    * next time the activity becomes visible.
    */
   private StreamType streamType = StreamType.STREAM;
   /**
    * Created once by showToast and then reused, so a quick run of messages replaces the text of
    * one toast instead of queuing several.
    */
   private Toast toast = null;
   /**
    * Set in onCreateOptionsMenu only when needRefreshAction is true; while it is null,
    * showRefreshProgress can only record the request in progressWhenReady.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh spinner was asked for before the refresh menu item existed;
    * onCreateOptionsMenu shows the spinner once the item is created. It is saved and restored with
    * the instance state.
    */
   private boolean progressWhenReady;
   /**
    * True only for an expandable playlist; decides whether the refresh item stays in the options
    * menu or is removed.
    */
   private boolean needRefreshAction;
   private boolean playlistExpandable;
   /**
    * List scroll state saved in onSaveInstanceState and read in onRestoreInstanceState; onResume
    * applies it once and then clears it.
    */
   private Parcelable listState;
   /**
    * Offset between a visible row position and the playlist index: index = position + listOffset,
    * and a row is found again as index - listOffset.
    */
   private int listOffset;
   Playlist playlist;
   AudioService audioService;
   AudioCacheService audioCacheService;
   /**
    * True while the AudioCacheService connection is held; onStart binds only when it is false and
    * onStop unbinds and clears it.
    */
   boolean playlistServiceBound;
   boolean serviceBound = false;
   /**
    * Set when a bind to the player service is started, so a second onStart does not bind again
    * before the connection arrives; onStop resets it together with serviceBound.
    */
   private boolean bindRequested = false;
   /**
    * Set true in onRetainNonConfigurationInstance and false again in onPause.
    */
   private boolean retainingConfig;
   /**
    * These five flags gate both adding the context and option menu entries and acting on their
    * selection.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * Each receiver is non-null only between onStart and onStop; the null checks there stop a
    * receiver from being registered or unregistered twice.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private ImageView backgroundImage;
   private TextView trackTitleView;
   SeekBar seekBar;
   TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Cancelled and cleared in onStop so no track-info work outlives the visible activity.
    */
   private PendingTask trackInfoTask;
   /**
    * Inflated by the track info dialog in onCreateDialog and read by onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track info dialog, taken from its scroll view in onSaveInstanceState
    * and read back from the bundle in onCreate (default 0).
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Last text given to setTrackTitle; saved in the instance state so onCreate can show the same
    * title after recreation.
    */
   String statusText;
   /**
    * Item whose info is being fetched for the progress dialog; saved under its own key so a fetch
    * in progress survives recreation.
    */
   AudioItem pendingItem;
   /**
    * Loader currently fetching track info; cancelled in onDestroy and cleared once results are
    * shown or the fetch fails.
    */
   PendingTask pendingTask;
   /**
    * Volatile, so a value written on one thread is seen on the others. isNewStreamUri compares an
    * item URI against it to decide whether live stream info must be fetched again.
    */
   volatile String lastFailedStreamUri;
   /**
    * When true, refreshList may start playback of the first track after the list is filled;
    * onCreate clears it.
    */
   boolean pendingListRefresh;
   boolean showingTrackInfo;
   AudioCache pendingLoader;
   boolean seeking = false;
   /**
    * Created while the activity is constructed, so posted runnables run on the thread the activity
    * runs on.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Display rotation recorded at the end of onCreate; -1 until then or when no default display is
    * available.
    */
   private int displayRotation = -1;
   private ServiceConnection playerConnection = new PlayerServiceConnection(this);
   private ServiceConnection playlistConnection = new PlaylistServiceConnection(this);
   /**
    * Ticks from this timer go to ProgressTickListener; startProgressTimer and stopProgressTimer
    * below drive its running flag and handler.
    */
   ProgressTimer progressTimer = new ProgressTimer(new ProgressTickListener(this));
   Runnable seekRunnable = new SeekBarUpdater(this);

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_list);
      // The player controls sit in a ViewStub; when the stub is absent the controls are assumed
      // present or not used and the lookups below simply find nothing.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated controls keep the id set in their own layout.
         stub.setInflatedId(View.NO_ID);
         // "#bebebe" has seven characters, so neither short-form case in the switch matches and
         // the string is parsed as it stands.
         String colorString = "#bebebe";
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         } else {
            TextView title = inflated.findViewById(R.id.track_title);
            if (title != null) {
               try {
                  if(colorString.charAt(0) == '#') {
                     // Short forms are widened by doubling each hex digit, so "#abc" becomes
                     // "#aabbcc" and "#8abc" becomes "#88aabbcc", because Color.parseColor accepts
                     // only the six- and eight-digit forms.
                     switch (colorString.length()) {
                        case 5: //#argb
                        case 4: //#rgb
                           StringBuilder sb = new StringBuilder("#");
                           for (int i = 1; i < colorString.length(); i++) {
                              char c = colorString.charAt(i);
                              sb.append(c).append(c); // make #rgb --> #rrggbb
                           }
                           colorString = sb.toString();
                     }
                  }
                  // parseColor throws IllegalArgumentException for a string it cannot read; the
                  // catch leaves the title at its layout color.
                  int color = Color.parseColor(colorString);
                  title.setTextColor(color);
               } catch (IllegalArgumentException e) {
               }
            }
         }
      }
      // Each control is looked up only if not already held, and gets this activity as its click
      // listener only if found, so layouts without a given control still work.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      View repeatIndicator = findViewById(R.id.indicator_repeat_box);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }
      if (themeIndex == -1) {
         themeIndex = PlaybackUtils.getThemeIndex(this);
      }
      ActionBar actionBar = getSupportActionBar();
      if(actionBar != null) {
         PlaybackUtils.setupActionBar(actionBar, false, actionBarHelper.lookup(this, "list"));
         PlaybackUtils.applyTheme(this, actionBar, themeIndex);
      }
      ListView listView = this.getListView();
      // Long-pressing a row now opens onCreateContextMenu with that row's position.
      registerForContextMenu(listView);
      backgroundImage = (ImageView) findViewById(R.id.background_image);
      if (backgroundImage != null) {
         ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio128564_background_image);
      }
      View backgroundFrosting = findViewById(R.id.background_frosting);
      if (backgroundFrosting != null) {
         backgroundFrosting.setBackgroundColor(0x7f333333);
      }
      // Restore state from Activity paused or destroyed
      boolean trackInfoPending;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // True when a track-info fetch was running or the dialog was open at save time; either
         // case makes the playlist load below ask for a maximum age of 0.
         trackInfoPending = pendingItem != null || showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Restoring the title through setTrackTitle also stores it back in statusText and updates
         // the title view if it is found.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }
      pendingListRefresh = false;
      // While the playlist manager is idle the activity picks its own path: load a saved
      // expandable playlist, or build the fixed playlist straight away.
      if (!Audio128564_PlaylistManager.isBusy(this)) {
         playlistExpandable = Playlist.isExpandable(this);
         if (playlistExpandable) {
            needRefreshAction = true;

            // Accept a day-old playlist unless track info is being shown or fetched
            long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
            // The loaded playlist arrives later as a broadcast to playlistManagerReceiver, which
            // onStart registers after onCreate returns.
            startPlaylistLoad(maxAgeMillis);
         } else {
            // A non-expandable playlist is built in place from the fixed asset path with the
            // persisted shuffle and repeat modes, and shown at once.
            playlist = new PlaylistBuilder(this)
               .setPath("Audio128564/" + "playlist_587808_495624_128564")
               .setActivity(this)
               .setSource(PlaylistSource.AUTOMATIC)
               .setPlaylistMode(getPlaylistMode())
               .setRepeatMode(getRepeatMode())
               .setOwnerClassName(this.getClass().getName())
               .build();
            refreshList(listView);
         }
      } else {
         // The Playlist Manager service is active. It may be loading, expanding,
         // or saving files. This Activity may be recreated in this state.
         if (savedInstanceState == null) {
            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle are kept, because the manager is still working on them.
            playlistExpandable = Playlist.isExpandable(this);
            needRefreshAction = playlistExpandable;
         }
         // An expansion in progress gets the refresh spinner, deferred through progressWhenReady
         // if the menu is not built yet.
         if (Audio128564_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }
      // Makes the hardware volume keys change the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      ActivityTracker.attach(this, (LinearLayout) findViewById(R.id.contentLayout));
      AppTheme.apply(this);
      WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display defaultDisplay = windowManager.getDefaultDisplay();
      if (defaultDisplay != null) {
         displayRotation = defaultDisplay.getRotation();
      }

   }

   /**
    * Bind to the player service and register the broadcast receivers.
    */
   @Override
   protected void onStart() {
      super.onStart();
      ActivityTracker.onStart(this);
      PlaybackUtils.updateActionBar(getSupportActionBar(), themeIndex);
      streamType = PodcastPreferences.getStreamType(this);
      // Binding is skipped while a bind is already requested or held, so repeated onStart calls do
      // not stack connections.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent serviceIntent = new Intent("com.zenlelio.violinmusic.audio.action.START"
            , null, this, AudioService.class);
         // Player type 0 is the same value onClick sends with its play intent.
         serviceIntent.putExtra("com.zenlelio.violinmusic.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service connection is made on every start while not bound; onStop releases it.
      if (!playlistServiceBound) {
         bindService(new Intent("com.zenlelio.violinmusic.AudioCache.action.START", null, this, AudioCacheService.class),
            playlistConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         // Player broadcasts: state, now-playing text, position, track change and error, all
         // handled by AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.zenlelio.violinmusic.broadcast.STATE_CHANGED");
         filter.addAction("com.zenlelio.violinmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zenlelio.violinmusic.broadcast.POSITION_CHANGED");
         filter.addAction("com.zenlelio.violinmusic.broadcast.TRACK_CHANGED");
         filter.addAction("com.zenlelio.violinmusic.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver(this);
         registerReceiver(audioServiceReceiver, filter);
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zenlelio.violinmusic.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.zenlelio.violinmusic.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver(this);
         registerReceiver(ringtoneReceiver, filter);
      }
      // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error, handled by
      // PlaylistManagerReceiver.
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.zenlelio.violinmusic.Audio128564.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver(this);
         registerReceiver(playlistManagerReceiver, filter);
      }
      // audioService may still be null here when the bind has not completed, in which case the
      // seek bar is only disabled.
      refreshSeekBar();
   }

   /**
    * Unbind the player service and unregister the receivers.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable) {
         // We might be closing before the results of a load were saved; save again to be safe.
         if (!Audio128564_PlaylistManager.isSaving(this)) {
            savePlaylist();
         }
      }
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      // bindRequested is reset with serviceBound so the next onStart binds again.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (playlistServiceBound) {
         unbindService(playlistConnection);
         playlistServiceBound = false;
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Cleared so setTrackTitle and refreshSeekBar look the views up again after the activity
      // returns.
      trackTitleView = null;
      seekBar = null;
      // Removes the spinner action view and clears progressWhenReady, so a stale spinner request
      // is not replayed later.
      hideRefreshProgress();
      ActivityTracker.onStop(this);
   }

   @Override
   protected void onDestroy() {
      ActivityTracker.onDestroy(this);
      super.onDestroy();
      // Cancels a track-info fetch that onStop does not cover, as onStop only cancels
      // trackInfoTask.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      // Drops the background drawables so the image is released with the activity.
      if (backgroundImage != null) {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   /**
    * Save the playlist position.
    */
   @Override
   protected void onPause() {
      ActivityTracker.onPause(this);
      super.onPause();
      // Saved on every pause, so refreshList can put the list back at the same row after the
      // activity returns.
      saveListPosition();
      retainingConfig = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Put list state back
      if (listState != null) {
         // Applied once; clearing it stops a later onResume from jumping back to an old position.
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }
      ActivityTracker.onResume(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      // Marks that a configuration change is under way; onPause sets it back to false.
      retainingConfig = true;
      return super.onRetainNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Put list state in Bundle
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);
      // Written only when a fetch is in progress; onCreate then reads null and treats no fetch as
      // pending.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastFailedStreamUri);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is taken only while the dialog is shown and its view has a scroll
      // view; otherwise the last stored value, if any, is not saved.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share provider gets the current now-playing text when the menu is built, and remembers
      // past share targets in its history file.
      if (shareActionEnabled) {
         MenuItem shareActionItem = menu.findItem(R.id.share);
         if (shareActionItem != null) {
            ShareActionProvider provider = (ShareActionProvider) shareActionItem.getActionProvider();
            if (provider != null) {
               provider.setShareHistoryFileName("share_history.xml");
               Intent shareIntent = createShareIntent();
               provider.setShareIntent(shareIntent);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The default menu is added after the share menu, so refresh and the other common items
      // follow the share action.
      inflater.inflate(R.menu.default_options_menu, menu);
      // The refresh item stays only for an expandable playlist; a spinner requested earlier is
      // shown now that the item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            showRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Example: row 3 with listOffset 10 is track 13. Each menu entry stores the row position as
      // its item id, and onContextItemSelected adds listOffset back.
      int trackIndex = info.position + listOffset;
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         AudioItem audioItem = playlist.getItem(trackIndex);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.getTitle());

            // Track Info
            menu.add(6, info.position, 0,
               R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Ringtone is offered only when the device reports a phone; setSound checks this again.
         if (ringtoneMenuEnabled && hasPhoneService()) {
            // Set as Ringtone
            menu.add(1, info.position, 0,
               R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            // Set Notification Sound
            menu.add(2, info.position, 0,
               R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            // Set Alarm Sound
            menu.add(3, info.position, 0,
               R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            // Share
            menu.add(4, info.position, 0,
               R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Handle the context menu selection.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      boolean handled = true;
      int id = item.getItemId();
      // -1 means an item without a row position, which goes to the superclass unchanged.
      if (id != -1) {
         id = listOffset + id; // Adjust back to actual (unpaged) track index
         // Groups 14 and 15 play the track, 16 pauses and 17 stops it, 18 rewinds it, 11 and 12
         // download with and without autoplay, 13 cancels a download and 19 deletes one.
         switch (item.getGroupId()) {
            case 1:
               if (ringtoneMenuEnabled) {
                  setSound(id, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            case 2:
               if (notificationMenuEnabled) {
                  setSound(id, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            case 3:
               if (alarmMenuEnabled) {
                  setSound(id, RingtoneManager.TYPE_ALARM);
               }
               break;
            case 4:
               if (shareMenuEnabled) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(id);
                     if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        // An empty text gets the theme name wrapped in the listening_to string as
                        // its fallback.
                        if (nowPlayingText.length() == 0) {
                           nowPlayingText = getString(R.string.listening_to, PlaybackUtils.getThemeName(this, themeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case 6:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null) {
                     // Show the "Getting track info" dialog
                     pendingItem = audioItem;
                     // Only the progress dialog is shown here; onPrepareDialog case 3 starts the
                     // fetch for pendingItem.
                     showDialog(3);
                  }
               }
               break;
            case 14:
               playTrack(id);
               break;
            case 15:
               playTrack(id);
               break;
            case 16:
               // Pause acts only when the chosen row is the current track of the playlist the
               // service is playing; other rows are ignored.
               if (audioService != null
                  && playlist != null && playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(id)) {
                  audioService.refreshPlaylist();
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction()
                     , null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            case 17:
               if (audioService != null
                  && playlist != null && playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(id)) {
                  audioService.refreshPlaylist();
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction()
                     , null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            case 18:
               if (audioService != null && playlist != null) {
                  boolean listNeedsRefresh;
                  // For the current track the player itself seeks to 0; in both branches the cache
                  // service resets the stored position of the track's stream index to 0, and the
                  // list is redrawn so rows show the new position.
                  if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                     audioService.refreshPlaylist();
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getStreamIndex(id), 0);
                     }
                     listNeedsRefresh = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setPosition(playlist.getStreamIndex(id), 0);
                     listNeedsRefresh = true;
                  } else {
                     // Without a bound cache service a track that is not current cannot be
                     // rewound, so nothing is redrawn.
                     listNeedsRefresh = false;
                  }
                  if (listNeedsRefresh) {
                     BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                     if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 11:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  // Only downloadable tracks that are not live streams qualify; the bound cache
                  // service is called directly, and otherwise an intent starts the service with
                  // the same URI and autoplay flag.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.getUri(), false, true);
                     } else {
                        Intent downloadIntent = new Intent("com.zenlelio.violinmusic.AudioCache.action.DOWNLOAD"
                           , null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zenlelio.violinmusic.extra.FROM_URI", audioItem.getUri());
                        downloadIntent.putExtra("com.zenlelio.violinmusic.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            case 12:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.getUri(), false, false);
                     } else {
                        Intent downloadIntent = new Intent("com.zenlelio.violinmusic.AudioCache.action.DOWNLOAD"
                           , null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zenlelio.violinmusic.extra.FROM_URI", audioItem.getUri());
                        downloadIntent.putExtra("com.zenlelio.violinmusic.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            case 13:
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.getUri());
                  }
               }
               break;
            case 19:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteDownload(audioItem.getUri());
                     } else {
                        Intent downloadIntent = new Intent("com.zenlelio.violinmusic.AudioCache.action.DELETE", null
                           , getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zenlelio.violinmusic.extra.FROM_URI", audioItem.getUri());
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            default:
               handled = super.onContextItemSelected(item);
               break;
         }
      } else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * Construct the track info dialogs.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
               .setOnCancelListener(new TrackInfoCancelListener(this))
               .create();
            break;
         case 3:
            // Indeterminate progress dialog shown while track info is fetched; its cancel listener
            // handles a user cancel.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
            break;
         case 0:
            dialog = ErrorDialogs.create(this);
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Fill in the track info dialog, or start fetching the track info.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2:
            // The dialog is filled only while showingTrackInfo is set and the view exists. Each
            // field below shows its heading, rule line and value when the text is non-empty, and
            // hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
               // Update the title string

               TextView titleValue = trackInfoView.findViewById(R.id.title_text);
               if (titleValue != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     titleValue.setText(trackInfoTitle);
                  } else {
                     // A null or empty title still shows the title row, with a fixed no-title
                     // text.
                     titleValue.setText(getString(R.string.track_has_no_title));
                  }
               }

               // Update the artist string

               View artistTag = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistValue = trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistTag != null) {
                     artistTag.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistValue != null) {
                     artistValue.setText(trackInfoArtist);
                     artistValue.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistTag != null) {
                     artistTag.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistValue != null) {
                     artistValue.setVisibility(View.GONE);
                  }
               }

               // Update the album string

               View albumTag = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumValue = trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumTag != null) {
                     albumTag.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumValue != null) {
                     albumValue.setText(trackInfoAlbum);
                     albumValue.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumTag != null) {
                     albumTag.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumValue != null) {
                     albumValue.setVisibility(View.GONE);
                  }
               }

               // Update the year string

               View yearTag = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearValue = trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearTag != null) {
                     yearTag.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearValue != null) {
                     yearValue.setText(trackInfoYear);
                     yearValue.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearTag != null) {
                     yearTag.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearValue != null) {
                     yearValue.setVisibility(View.GONE);
                  }
               }

               // Update the shoutcast string

               View shoutcastTag = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastValue = trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastTag != null) {
                     shoutcastTag.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastValue != null) {
                     shoutcastValue.setText(trackInfoShoutcast);
                     shoutcastValue.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastTag != null) {
                     shoutcastTag.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastValue != null) {
                     shoutcastValue.setVisibility(View.GONE);
                  }
               }

               // Update the description string

               View descriptionTag = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionValue = trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionTag != null) {
                     descriptionTag.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionValue != null) {
                     descriptionValue.setText(trackInfoDescription);
                     descriptionValue.setVisibility(View.VISIBLE);
                     ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                     if (scroller != null) {
                        // Posted so the saved scroll is applied after the new text has been laid
                        // out.
                        scroller.post(new ScrollRestoreRunnable(this, scroller));
                     }
                  }
               } else {
                  if (descriptionTag != null) {
                     descriptionTag.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionValue != null) {
                     descriptionValue.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case 3:
            // Live streams query the stream's status page, assets are read through an asset file
            // descriptor, and other files by URI; each loader is kept in pendingTask until it
            // reports back.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
               // A live stream is fetched again only when its URI differs from lastFailedStreamUri;
               // otherwise empty metadata is shown at once.
               if (audioItem.getTrackType().isLiveStream()) {
                  // A URI equal to lastFailedStreamUri is not fetched again and shows empty
                  // metadata at once.
                  if (isNewStreamUri(audioItem.getUri())) {
                     // Kick off the new html request
                     pendingItem = audioItem;
                     FetchTrackInfoListener listener = new FetchTrackInfoListener(this, audioItem);
                     TrackInfoLoader trackInfoLoader = new TrackInfoLoader(listener);
                     pendingTask = trackInfoLoader;
                     trackInfoLoader.execute(audioItem.getUri());
                  } else {
                     showTrackInfo(audioItem, StreamMetadata.empty());
                  }
               } else {
                  pendingItem = audioItem;
                  FileInfoListener listener = new FileInfoListener(this, audioItem);
                  // Asset paths are taken relative to the playlist folder, so folder "music" and
                  // URI "a.mp3" open "music/a.mp3"; an empty or null folder leaves the URI as is.
                  if (audioItem.isAsset()) {
                     // Read from asset
                     AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
                     pendingTask = assetInfoLoader;
                     try {
                        String path = audioItem.getUri();
                        String folder = playlist.getFolder();
                        if (folder != null && !"".equals(folder)) {
                           path = folder + "/" + path;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(path);
                        assetInfoLoader.execute(descriptor);
                     } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                           mainHandler.post(new TrackInfoErrorRunnable(this, audioItem));
                        }
                     }
                  } else {
                     FileInfoLoader fileInfoLoader = new FileInfoLoader(listener);
                     pendingTask = fileInfoLoader;
                     fileInfoLoader.execute(audioItem.getUri());
                  }
               }
            } else {
               // With no pending item, for example after a restore without one, a runnable reports
               // that there is no track info.
               if (mainHandler != null) {
                  mainHandler.post(new NoTrackInfoRunnable(this));
               }
            }
            break;
      }
   }

   /**
    * Check the current shuffle and repeat menu items.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem playlistModeMenu = menu.findItem(R.id.shuffle_mode);
      if (playlistModeMenu != null) {
         SubMenu submenu = playlistModeMenu.getSubMenu();
         if (submenu != null) {
            MenuItem modeItem;
            // Any mode other than SEQUENTIAL checks the shuffle-on item.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
               modeItem = submenu.findItem(R.id.shuffle_mode_off);
            } else {
               modeItem = submenu.findItem(R.id.shuffle_mode_on);
            }
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
      if (repeatModeMenu != null) {
         SubMenu submenu = repeatModeMenu.getSubMenu();
         if (submenu != null) {
            RepeatMode mode = getRepeatMode();
            MenuItem modeItem;
            // Exactly one repeat item is checked; an unknown mode falls back to off.
            switch (mode) {
               case OFF:
                  modeItem = submenu.findItem(R.id.repeat_mode_off);
                  break;
               case ONE_TRACK:
                  modeItem = submenu.findItem(R.id.repeat_mode_single);
                  break;
               case ALL_TRACKS:
                  modeItem = submenu.findItem(R.id.repeat_mode_all);
                  break;
               default:
                  modeItem = submenu.findItem(R.id.repeat_mode_off);
                  break;
            }
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;

      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.refresh:
            // The list position is saved first so refreshList can return to it when the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
         case R.id.share:
            Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            handled = true;
            break;
         // Shuffle items report false so the call also reaches PlaybackUtils.handleMenuItem and
         // the superclass after the mode is set.
         case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            // Repeat items do nothing and report unhandled while there is no playlist.
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.goto_current_track:
            // Moves the list to the row of the current track while the service plays this playlist.
            if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1) {
               // The row is the playlist index minus listOffset.
               getListView().setSelection(playlist.getCurrentIndex() - listOffset);
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      // The common menu items are tried by PlaybackUtils, then by the superclass, only when this
      // method did not handle the item.
      return handled || PlaybackUtils.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      // Get the index of the item in the complete list
      int trackIndex = listOffset + position;
      // A negative index, possible when listOffset is negative, plays nothing.
      if (trackIndex >= 0) {
         playTrack(trackIndex);
      }
      super.onListItemClick(l, v, position, id);
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // After a restart the manager's status decides the next step: an expanded playlist is
      // expanded again and a saved one is loaded with a one-day maximum age; other states are left
      // alone.
      if (playlistExpandable) {
         ActivityTracker.onRestart();
         PlaylistStatus pmStatus = Audio128564_PlaylistManager.getStatus(this);
         if (pmStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (pmStatus == PlaylistStatus.SAVED) {
            startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   private boolean isNewStreamUri(String uri) {
      // Null is never new. Any other URI is new unless it equals the last one whose status page
      // could not be had.
      return uri != null && !uri.equals(lastFailedStreamUri);
   }

   private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
      // Pending state is cleared at once so a new request can start; the dialog itself is updated
      // later by the posted runnable.
      pendingTask = null;
      pendingItem = null;
      if (mainHandler != null) {
         mainHandler.post(new ShowTrackInfoRunnable(this, item, metadata));
      }
   }

   /**
    * Draw the correct icon for shuffle mode.
    */
   private void updateShuffleIndicator(PlaylistMode playlistMode) {
      ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
      if (image != null) {
         switch (playlistMode) {
            case SEQUENTIAL:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
            case SHUFFLE:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
               break;
            default:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
         }
      }
   }

   /**
    * Select sequential or shuffle playback.
    */
   private void setPlaylistMode(PlaylistMode playlistMode, String message) {
      // The local playlist is reshuffled on each switch to shuffle.
      if (playlist != null) {
         playlist.setPlaylistMode(playlistMode);
         if (playlistMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist audioServicePlaylist = null;
      if (audioService != null) {
         audioServicePlaylist = audioService.getPlaylist();
      }
      if (audioServicePlaylist != null) {
         audioServicePlaylist.setPlaylistMode(playlistMode);
         if (playlistMode == PlaylistMode.SHUFFLE) {
            // The service's playlist is reshuffled only when there is no local playlist or their
            // orders differ, which keeps the two playlists in the same order when they already
            // agree.
            if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
               audioServicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(playlistMode);
      // The mode is stored by enum name; getPlaylistMode reads it back with valueOf.
      SharedPreferences sharedPreferences = getSharedPreferences("com.zenlelio.violinmusic.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            String name = playlistMode.name();
            editor.putString("PLAYLIST_MODE", name);
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Draw the correct icon for repeat mode.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode) {
      ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
      if (image != null) {
         switch (repeatMode) {
            case OFF:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
            case ONE_TRACK:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
               break;
            case ALL_TRACKS:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
               break;
            default:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
         }
      }
   }

   /**
    * Sets the repeat mode.
    */
   private void setRepeatMode(RepeatMode repeatMode, String message) {
      // The new mode goes to the service, to the local playlist and to the indicator icon, then is
      // stored by name for getRepeatMode.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.setRepeatMode(repeatMode);
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences sharedPreferences = getSharedPreferences("com.zenlelio.violinmusic.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            String name = repeatMode.name();
            editor.putString("REPEAT_MODE", name);
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void showToast(String text) {
      if (text != null) {
         if (text.length() > 0) {
            // The toast is created once with empty text and reused; a null or empty message shows
            // nothing.
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(text);
               toast.show();
            }
         }
      }
   }

   /**
    * @return    Off, Repeat Single, or Repeat All
    */
   final RepeatMode getRepeatMode() {
      // Retrieve any saved selection.
      RepeatMode result = null;
      SharedPreferences sharedPreferences = getSharedPreferences("com.zenlelio.violinmusic.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         // Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException for a
         // stored name that is not a RepeatMode.
         String repeatMode = sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
         result = RepeatMode.valueOf(repeatMode);
      }
      // Make sure a useful value is returned.
      if (result == null) {
         if (playlist != null) {
            result = playlist.getRepeatMode();
         } else if (audioService != null) {
            result = audioService.getRepeatMode();
         } else {
            result = RepeatMode.OFF;
         }
      }
      return result;
   }

   /**
    * @return   Sequential or Shuffle
    */
   final PlaylistMode getPlaylistMode() {
      // Retrieve any saved selection.
      PlaylistMode result = null;
      SharedPreferences sharedPreferences = getSharedPreferences("com.zenlelio.violinmusic.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         // Defaults to SEQUENTIAL when nothing is stored; the fallbacks below mirror
         // getRepeatMode.
         String playlistMode = sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
         result = PlaylistMode.valueOf(playlistMode);
      }
      // Make sure a useful value is returned.
      if (result == null) {
         if (playlist != null) {
            result = playlist.getPlaylistMode();
         } else if (audioService != null) {
            result = audioService.getPlaylistMode();
         } else {
            result = PlaylistMode.SEQUENTIAL;
         }
      }
      return result;
   }

   /**
    * Ask the playlist manager to load the saved playlist.
    */
   private void startPlaylistLoad(long maxAgeMillis) {
      Intent intent = new Intent("com.zenlelio.violinmusic.Audio128564.PlaylistManager.action.LOAD"
         , null, this, Audio128564_PlaylistManager.class);
      // Loading and saving name the same file, so a playlist saved here is the one loaded later.
      intent.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.FILENAME", "Audio128564_playlist.json");
      // The manager receives the age limit: one day from onRestart, one day or 0 from onCreate
      // depending on the track-info state.
      intent.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Save the playlist data.
    */
   final void savePlaylist() {
      Intent intent = new Intent("com.zenlelio.violinmusic.Audio128564.PlaylistManager.action.SAVE"
         , null, this, Audio128564_PlaylistManager.class);
      intent.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.FILENAME", "Audio128564_playlist.json");

      // The playlist is handed over through a static setter before the service is started, so it
      // is in place when the save request runs.
      Audio128564_PlaylistManager.setPlaylist(playlist);
      startService(intent);
   }

   /**
    * Get detailed info for the playlist files.
    */
   final void expandPlaylist() {
      Intent intent = new Intent("com.zenlelio.violinmusic.Audio128564.PlaylistManager.action.EXPAND"
         , null, this.getApplicationContext(), Audio128564_PlaylistManager.class);
      // A fresh playlist with the current modes is given to the manager, which fills it from the
      // four resource arrays and saves it afterwards.
      Playlist tempPlaylist = new PlaylistBuilder(this)
         .setPath("Audio128564/" + "playlist_587808_495624_128564")
         .setSource(PlaylistSource.AUTOMATIC)
         .setPlaylistMode(getPlaylistMode())
         .setRepeatMode(getRepeatMode())
         .setOwnerClassName(getClass().getName())
         .build();
      if (tempPlaylist != null) {
         Audio128564_PlaylistManager.setPlaylist(tempPlaylist);
         intent.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio128564_track_files);
         intent.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio128564_track_titles);
         intent.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio128564_track_descriptions);
         intent.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio128564_track_types);
         intent.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.FILENAME", "Audio128564_playlist.json");
         intent.putExtra("com.zenlelio.violinmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(intent);
         // The spinner stays until the manager's result arrives and hideRefreshProgress is called.
         showRefreshProgress();
      } else {
         // When no playlist could be built the list is redrawn with the existing playlist.
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         refreshList(getListView());
      }
   }

   /**
    * Set up the audio list view.
    */
   private void refreshList(ListView listView) {
      if (listView != null) {
         // The first call creates the adapter; later calls hand the adapter the current playlist.
         if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist));
         } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(playlist);
            }
         }
         // Point to the last stored position

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            // Restores the first visible row and its pixel offset written by saveListPosition;
            // both default to 0.
            int listPosition = preferences.getInt("listIndex", 0);
            int listTop = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(listPosition, listTop);
         }

         if (pendingListRefresh && playlist != null && audioService != null) {
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            // && binds before ||, so playback of track 0 starts when the service is stopped, or
            // when it is paused on a different playlist; a service paused on this playlist is left
            // paused.
            if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
               playTrack(0);
            }
            pendingListRefresh = false;
         }
      }
   }

   /**
    * Update the seek bar
    */
   final void refreshSeekBar() {
      // Looked up on every call, since onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         // The bar works only while the service plays this playlist; otherwise it is disabled and
         // left as it was.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               // Bar units are the same as the service's position and duration, so
               // setProgress(position) maps straight onto the track.
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               // A position of -1 shows the start, 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int streamDuration = audioService.getDuration();
               if (streamDuration != -1) {
                  setTotalTime(TimeFormat.format(streamDuration));
               } else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying()) {
                  // Schedules seekRunnable one second later only while playing.
                  seekBar.postDelayed(seekRunnable, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A new listener is set on each refresh, so the bar reports user seeks back to this
            // activity.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   final boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Remember the current list view position and the playlist state.
    */
   private void saveListPosition() {
      int listPosition = getListView().getFirstVisiblePosition();

      View rowView = getListView().getChildAt(0);
      // Top offset of the first visible row, so the list returns to the same pixel and not only
      // the same row; 0 when the list has no rows.
      int listTop = rowView == null ? 0 : rowView.getTop();

      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putInt("listIndex", listPosition);
            editor.putInt("listTop", listTop);
            if (playlist != null) {
               // Player state and current index are saved only when a playlist exists.
               editor.putString("playerState", playlist.getPlayerState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * Return whether telephone is available.
    *
    * @return boolean
    */
   private boolean hasPhoneService() {
      boolean hasPhone = false;

      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // No telephony manager is treated as having a phone, so ringtone entries remain.
      if (telephonyManager == null) {
         hasPhone = true;
      } else {
         int phoneType = telephonyManager.getPhoneType();

         // Only PHONE_TYPE_NONE means no phone.
         if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
         } else {
            hasPhone = true;
         }
      }
      return hasPhone;
   }

   /**
    * Set the selected track as ringtone, notification or alarm sound.
    */
   private void setSound(int trackIndex, int soundType) {
      // Without external storage the sound is not set and a toast says why.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem audioItem;
            // An index outside the playlist is treated like a missing item and reported by toast.
            if (playlist.isValidIndex(trackIndex)) {
               audioItem = playlist.getItem(trackIndex);
            } else {
               audioItem = null;
            }
            if (audioItem != null) {
               // Live streams cannot be set as a sound, and on a device without a phone only the
               // ringtone type is refused.
               if (audioItem.getTrackType().isLiveStream()) {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // The item, its folder and the sound type go to SetRingtoneService; its result
                  // comes back to ringtoneReceiver.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.zenlelio.violinmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.zenlelio.violinmusic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                  intent.putExtra("com.zenlelio.violinmusic.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
      }
   }

   private String getSoundTypeName(int soundType) {
      String name;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            // Only the three RingtoneManager types passed by onContextItemSelected are accepted;
            // any other value throws.
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return name;
   }

   private String buildNowPlayingText(AudioItem item) {
      String nowPlayingText = "";
      if (item != null) {
         String title = item.getTitle();
         if (title != null && title.length() > 0) {
            nowPlayingText = title;
            // Add details: artist, album, year
            String artist = item.getArtist();
            String album = item.getAlbum();
            String year = item.getYear();
            boolean artistFound = (artist != null && artist.length() > 0);
            boolean albumFound = (album != null && album.length() > 0);
            boolean yearFound = (year != null && year.length() > 0);
            // Example: title "Air", artist "Bach", no album, year "1730" gives "Air (Bach, 1730)";
            // with only an album "X" it gives "Air (X)"; with none of the three the title stays
            // bare.
            if (artistFound || albumFound || yearFound) {
               nowPlayingText = title + " (";
               if (artistFound) {
                  nowPlayingText += artist;
                  if (albumFound) {
                     nowPlayingText += ", " + album;
                  }
                  if (yearFound) {
                     nowPlayingText += ", " + year;
                  }
               } else if (albumFound) {
                  nowPlayingText += album;
                  if (yearFound) {
                     nowPlayingText += ", " + year;
                  }
               } else if (yearFound) {
                  nowPlayingText += year;
               }
               nowPlayingText += ")";
            }
            // A shareable URI is appended after one space.
            if (item.hasShareableUri()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.getUri();
            }
         } else {
            // Without a title the URI itself is the text; when that is empty too the text is
            // empty.
            String fileName = item.getUri();
            if (fileName != null && fileName.length() > 0) {
               nowPlayingText = item.getUri();
            }
         }
      }
      // The result is always passed through the listening_to format, even when the text inside is
      // empty.
      return getString(R.string.listening_to, nowPlayingText);
   }

   private Intent createShareIntent() {
      String nowPlayingText = "";
      // A prepared service supplies its own now-playing text, skipped when it equals the no-track
      // text, plus the shareable URI of its current item.
      if (audioService != null && audioService.isPrepared()) {
         String text = audioService.getNowPlayingText();
         if (text != null && text.length() > 0) {
            if (!text.equals(getString(R.string.no_track))) {
               nowPlayingText = getString(R.string.listening_to, text);
            }
         }
         AudioItem item = audioService.getCurrentItem();
         if (item != null) {
            if (item.hasShareableUri()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.getUri();
            }
         }
      } else {
         // Otherwise the playlist's current item is described, but only when a current index is
         // set.
         if (playlist != null) {
            int position = playlist.getCurrentIndex();
            if (position != -1) {
               AudioItem item = playlist.getCurrentItem();
               nowPlayingText = buildNowPlayingText(item);
            }
         }
      }
      // Falls back to the theme name so the shared text is never empty.
      if (nowPlayingText.length() == 0) {
         nowPlayingText = getString(R.string.listening_to, PlaybackUtils.getThemeName(this, themeIndex));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

      return intent;
   }

   /**
    * Show the progress spinner on the refresh action, or remember to show it once the action exists.
    */
   private void showRefreshProgress() {
      // Without the menu item the request is only recorded; onCreateOptionsMenu shows the spinner
      // when it builds the item.
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         progressWhenReady = false;
      } else {
         progressWhenReady = true;
      }
   }

   final void hideRefreshProgress() {
      // The flag is cleared even when there is no item, so a pending request is dropped.
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(null);
      }
      progressWhenReady = false;
   }

   final void setCurrentTime(String formattedTime) {
      // The view is looked up once and cached; setting text does nothing while it cannot be found.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(formattedTime);
      }
   }

   private void setTotalTime(String formattedTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(formattedTime);
      }
   }

   /**
    * Update the play/pause buttons.
    *
    * @param isPlaying   Boolean value denoting whether the music is currently playing.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean playingCurrentPlaylist = false;
      // Pause is shown and play hidden only when playing and the service's playlist matches this
      // one; any other case shows play.
      if (isPlaying) {
         playingCurrentPlaylist = isPlayingCurrentPlaylist();
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playingCurrentPlaylist) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playingCurrentPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   final void setTrackTitle(String title) {
      // The text is kept in statusText even when the view is missing, so it is saved and shown
      // later.
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Start playing the selected track.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         // The index is set on the playlist before the service gets it, so the service starts from
         // the chosen track.
         playlist.setCurrentIndex(index);
      }
      // Nothing is sent when the adapter has no item at that index or the service is not bound.
      if (getListAdapter().getItem(index) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.refreshPlaylist();
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.zenlelio.violinmusic.extra.TRACK_INDEX", index);
         startService(intent);
         // Cleared so refreshSeekBar fetches the new now-playing text from the service.
         trackTitleView = null;
         // The play intent also serves as the bind intent when no connection is held; with a
         // connection the seek bar is refreshed at once.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshSeekBar();
         }
      }
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.refreshPlaylist();
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Plays from the playlist's current index, or 0 without a playlist.
               intent.putExtra("com.zenlelio.violinmusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.zenlelio.violinmusic.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the
            // playlist's index moves and the list is redrawn to mark the new row.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
               if (baseAdapter != null) {
                  baseAdapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.next(TrackAdvance.MANUAL);
               BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
               if (baseAdapter != null) {
                  baseAdapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle_box) {
            // Toggles between sequential and shuffle based on the stored mode, and shows a toast
            // for the new state.
            PlaylistMode playlistMode = getPlaylistMode();
            if (playlistMode == PlaylistMode.SEQUENTIAL) {
               setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat_box) {
            RepeatMode repeatMode = getRepeatMode();
            // Cycles off, one track, all tracks and back to off, with a toast for each step.
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   public void onBackPressed() {
      ActivityTracker.onBackPressed(this);
      super.onBackPressed();
   }

   static String formatTime(int position) {
      return TimeFormat.format(position);
   }

   static void updateList(Audio128564 audio, ListView listView) {
      audio.refreshList(listView);
   }

   /**
    * Copy the stream metadata of the given item into the track info fields.
    */
   static void storeTrackInfo(Audio128564 audio, AudioItem item, StreamMetadata metadata) {
      // Empty or missing metadata leaves only the item title and an empty status block.
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0) {
            // Example: item "Radio" and song "Song" give "Radio", a blank line, then "Song".
            audio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         } else {
            audio.trackInfoTitle = item.getTitle();
         }
         // Status block: online when status is non-zero, then current and unique listeners, peak,
         // maximum and bitrate, one per line.
         audio.trackInfoShoutcast = new StringBuilder()
            .append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
               : audio.getString(R.string.metadata_status_offline)).append(lineSeparator)
            .append(audio.getString(R.string.metadata_current_listeners,
               metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
            .append(audio.getString(R.string.metadata_peak_listeners,
               metadata.getPeakListeners())).append(lineSeparator)
            .append(audio.getString(R.string.metadata_max_listeners,
               metadata.getMaxListeners())).append(lineSeparator)
            .append(audio.getString(R.string.metadata_bitrate, metadata.getBitrate()))
            .toString();
      } else {
         audio.trackInfoTitle = item.getTitle();
         audio.trackInfoShoutcast = "";
      }
      // Stream info has no artist, album or year, so these are cleared; the description comes from
      // the item.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoDescription = item.getDescription();
   }

   static boolean isCached(Audio128564 audio, String uri) {
      // True only with a bound cache service, a non-empty URI and an existing file at the
      // service's path for that URI.
      return audio.audioCacheService != null && uri != null && uri.length() > 0
         && new File(audio.audioCacheService.getFilePath(uri)).exists();
   }

   static void postTrackInfo(Audio128564 audio, AudioItem item, StreamMetadata metadata) {
      audio.showTrackInfo(item, metadata);
   }

   /**
    * Hand a newly loaded playlist to the audio service, keeping the current track selected.
    */
   static void syncServicePlaylist(Audio128564 audio, Playlist newPlaylist) {
      if (audio.audioService != null && newPlaylist != null) {
         Playlist audioServicePlaylist = audio.audioService.getPlaylist();
         if (audioServicePlaylist != null) {
            Playlist.beginCompare();
            // When the service's playlist differs from the activity's, the new playlist is handed
            // over only if it matches the service's playlist, with the current track kept in
            // place.
            if (!audioServicePlaylist.sameAs(audio.playlist)) {
               if (!audioServicePlaylist.matches(newPlaylist)) {
                  return;
               }
               int playlistPosition = audioServicePlaylist.getCurrentIndex();
               // If the stored index is unset or no longer points at the playing item, the playing
               // item is looked up in the new list, first as an item and then by URI.
               if (playlistPosition == -1 || !AudioItem.isSameItem(audioServicePlaylist.getItem(playlistPosition), audio.audioService.getCurrentItem())) {
                  AudioItem currentAudioItem = audio.audioService.getCurrentItem();
                  if (currentAudioItem != null) {
                     playlistPosition = newPlaylist.indexOf(currentAudioItem);
                     if (playlistPosition == -1) {
                        // Not at the same place in the new list; look it up by URI.
                        playlistPosition = newPlaylist.indexOfUri(currentAudioItem.getUri());
                     }
                  } else {
                     playlistPosition = -1;
                  }
               }
               // An index of -1 or one out of range leaves the new playlist's current index as it
               // was.
               if (newPlaylist.isValidIndex(playlistPosition)) {
                  newPlaylist.setCurrentIndex(playlistPosition);
               }
            }
            // The player state is copied whenever the service had a playlist, so the new list
            // shows the same play state.
            newPlaylist.setPlayerState(audio.audioService.getState());
         }
         audio.audioService.setPlaylist(newPlaylist);
         audio.audioService.refreshPlaylist();
      }
   }

   static void showPlaying(Audio128564 audio, boolean isPlaying) {
      audio.updatePlayPauseButtons(isPlaying);
   }

   static boolean isNewStreamUriFor(Audio128564 audio, String uri) {
      return audio.isNewStreamUri(uri);
   }

   static void resetTrackInfoScroll(Audio128564 audio) {
      audio.trackInfoScrollY = 0;
   }

   static void clearPendingItem(Audio128564 audio) {
      audio.pendingItem = null;
   }

   static void clearPendingTask(Audio128564 audio) {
      audio.pendingTask = null;
   }

   static void stopProgressTimer(Audio128564 audio) {
      // Does nothing until the current-time view exists; otherwise removes the pending tick,
      // clears running and leaves the time visible.
      if (audio.progressTimer != null && audio.currentTimeView != null) {
         ProgressTimer timer = audio.progressTimer;
         timer.handler.removeCallbacks(timer.tickRunnable);
         timer.running = false;
         audio.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   static void resetSeekBar(Audio128564 audio) {
      // The bar is looked up if onStop cleared it, then set to 0 with the time shown as 0:00.
      if (audio.seekBar == null) {
         audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
      }
      if (audio.seekBar != null) {
         audio.seekBar.setProgress(0);
      }
      audio.setCurrentTime("0:00");
   }

   static void startProgressTimer(Audio128564 audio) {
      if (audio.progressTimer != null) {
         ProgressTimer timer = audio.progressTimer;
         // The running flag keeps a second start from posting a second tick chain; the first tick
         // comes after one interval.
         if (!timer.running) {
            timer.handler.postDelayed(timer.tickRunnable, timer.interval);
            timer.running = true;
         }
      }
   }

   static void updateIndicators(Audio128564 audio) {
      // Both icons are redrawn from the stored modes, not from the service.
      audio.updateShuffleIndicator(audio.getPlaylistMode());
      audio.updateRepeatIndicator(audio.getRepeatMode());
   }

   static void playFirstTrack(Audio128564 audio) {
      audio.playTrack(0);
   }

   static void clearPendingListRefresh(Audio128564 audio) {
      audio.pendingListRefresh = false;
   }

   static void clearPendingLoader(Audio128564 audio) {
      audio.pendingLoader = null;
   }
}

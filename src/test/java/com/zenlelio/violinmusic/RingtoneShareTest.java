/*
 * Robolectric tests of the playlist screen's actions that set a track as ringtone, notification or
 * alarm sound, or share what is being listened to, chosen from the context menu by entry number
 * and row position or from the options menu. Before each test, launch mounts external storage and
 * registers tags for allegro.ogg, then starts the screen through AndroidHost. Results are read
 * back through toasts, the app's broadcasts and the share intent's text, so lastBroadcast and
 * shared must follow the action they check.
 */
package com.zenlelio.violinmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
   final AndroidHost host = new AndroidHost();
   Audio128564 activity;

   @Before
   public void launch() throws Exception {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // The arguments after the file name are title, artist, album and year, as the share text
      // Allegro (Test Quartet, Short Pieces, 2011) in contextShareSendsTheTrack shows.
      host.tags("allegro.ogg", "Allegro", "Test Quartet", "Short Pieces", "2011");
      activity = host.launch();
   }

   String lastBroadcast() {
      java.util.List<Intent> sent = host.shadowApp.getBroadcastIntents();
      // Takes the newest broadcast; with none sent, size() - 1 is -1 and get throws.
      return sent.get(sent.size() - 1).getAction();
   }

   String shared() {
      // getNextStartedActivity removes the intent it returns, so repeated calls read successive
      // shares; when nothing was started it gives null and this line throws.
      return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
   }

   @Test
   public void trackBecomesRingtoneNotificationAndAlarmSound() throws Exception {
      int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
      String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
      // Entries 1, 2 and 3 on row 0 line up with the two arrays by index; for i = 2, entry 3 must
      // leave the default alarm URI pointing at a row under DIRECTORY_ALARMS.
      for (int i = 0; i < types.length; i++) {
         host.contextItem(activity, i + 1, 0);
         Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
         try (Cursor row = activity.getContentResolver().query(sound, null, null, null, null);
              InputStream copy = activity.getContentResolver().openInputStream(sound)) {
            row.moveToFirst();
            assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(3692, copy.readAllBytes().length);
         }
         assertEquals("com.zenlelio.violinmusic.SetRingtoneService.RINGTONE_SET", lastBroadcast());
      }
   }

   @Test
   public void soundsThatCannotBeSetAreRefused() {
      // Row 4 is a live stream, so the alarm entry on it must end in a toast.
      host.contextItem(activity, 3, 4);
      assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

      // Appended after the launch rows, this item takes position 5, which the next call uses;
      // choosing it must end in the ERROR broadcast.
      activity.playlist.add(new AudioItem("missing.ogg", "Missing", "", TrackType.AUDIO, "", "", ""));
      host.contextItem(activity, 2, 5);
      assertEquals("com.zenlelio.violinmusic.SetRingtoneService.ERROR", lastBroadcast());

      TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
      shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      ContextMenu menu = new ContextMenuBuilder(activity);
      // With no phone, the menu built for row 0 must hold 4 entries, and entry 1 chosen afterwards
      // must be refused by toast.
      activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
      assertEquals(4, menu.size());
      host.contextItem(activity, 1, 0);
      assertEquals("A ringtone needs a phone", ShadowToast.getTextOfLatestToast());

      // Launch mounted storage for every earlier check; once it is removed, entry 3 on row 0 must
      // fail with the storage message.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      host.contextItem(activity, 3, 0);
      assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void contextShareSendsTheTrack() {
      host.contextItem(activity, 4, 0);
      assertEquals("Listening to Allegro (Test Quartet, Short Pieces, 2011)", shared());
      host.contextItem(activity, 4, 3);
      assertEquals("Listening to Sonata http://localhost:8765/files/sonata.ogg", shared());
   }

   @Test
   public void menuShareSendsWhatIsPlaying() {
      assertNotNull(AndroidHost.optionsMenu(activity).findItem(R.id.share).getActionProvider());
      host.select(activity, R.id.share);
      assertEquals("Listening to Violin Music", shared());
      activity.playlist.setCurrentIndex(3);
      host.select(activity, R.id.share);
      assertEquals("Listening to Sonata http://localhost:8765/files/sonata.ogg", shared());
      // After tapping row 0 the menu share gives only the title, while the context share of the
      // same row adds artist, album and year.
      host.tap(activity, 0);
      host.select(activity, R.id.share);
      assertEquals("Listening to Allegro", shared());
   }

   @Test
   public void nowPlayingTextLeavesOutMissingParts() {
      // Each case is title, artist, album, year and expected text; an empty part drops out with
      // its comma, and an empty title falls back to the file name with no tag part at all.
      String[][] cases = {{"T", "A", "", "Y", "Listening to T (A, Y)"}, {"T", "", "B", "Y", "Listening to T (B, Y)"},
         {"T", "", "", "Y", "Listening to T (Y)"}, {"", "A", "B", "Y", "Listening to x.ogg"}};
      for (String[] c : cases) {
         activity.playlist.add(new AudioItem("x.ogg", c[0], "", TrackType.AUDIO, c[1], c[2], c[3]));
         host.contextItem(activity, 4, activity.playlist.size() - 1);
         assertEquals(c[4], shared());
      }
   }
}

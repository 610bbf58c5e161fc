/*
 * Prints a plain-text picture of the screen before and after one tap, for a person to read rather
 * than to assert on. print inflates every row afresh through the adapter and reads its title,
 * state and downloaded marker. It then reads the now-playing line and both times from the decor
 * view, and whether pause or play is showing.
 */
package com.zenlelio.violinmusic;

import static com.zenlelio.violinmusic.AndroidHost.text;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Audio128564 as the launcher does, prints the screen, taps the first row
 * and prints the screen again. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
   @Test
   public void start() {
      AndroidHost host = new AndroidHost();
      Audio128564 activity = host.launch();
      print(activity);
      ListView list = activity.getListView();
      System.out.println("> tap row 1");
      // Position 0 is what the printed label calls row 1; the clicked view passed on is null.
      list.performItemClick(null, 0, 0);
      host.pump();
      print(activity);
   }

   static void print(Audio128564 activity) {
      ListView list = activity.getListView();
      ListAdapter adapter = list.getAdapter();
      System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
      // The null check covers a list with no adapter set, which then prints no rows.
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
         View row = adapter.getView(i, null, list);
         String state = text(row, R.id.row_state);
         String downloaded = row.findViewById(R.id.row_downloaded).getVisibility() == View.VISIBLE ? " [downloaded]" : "";
         // The state shows in brackets only when its text is non-empty; rows are numbered from 1.
         System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + (state.isEmpty() ? "" : " [" + state + "]") + downloaded);
      }
      System.out.println("  title line: " + text(activity.getWindow().getDecorView(), R.id.track_title));
      System.out.println("  time: " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
         + text(activity.getWindow().getDecorView(), R.id.time_total));
      boolean pause = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
      System.out.println("  button: " + (pause ? "pause" : "play"));
   }
}

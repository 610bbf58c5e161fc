/*
 * Static helpers for the player screens: they read the saved theme index from the AudioActivity
 * preferences, map it to a name from the theme_names array, and set action bar titles and flags.
 */
package com.zenlelio.violinmusic;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and theme helpers shared by the player screens.
 */
public final class PlaybackUtils {
   private PlaybackUtils() {
   }

   /**
    * The saved theme index, 0 when none is saved.
    */
   public static int getThemeIndex(Context context) {
      // Private preferences file read for the theme index; THEME_INDEX defaults to 0.
      return context.getSharedPreferences("com.zenlelio.violinmusic.AudioActivity", Context.MODE_PRIVATE)
         .getInt("THEME_INDEX", 0);
   }

   /**
    * The name of the music theme at that index; the first one for an index out of range.
    */
   public static String getThemeName(Context context, int themeIndex) {
      String[] names = context.getResources().getStringArray(R.array.theme_names);
      // An index of -1 or past the end, for example 5 with three names, falls back to names[0]; an
      // empty array still throws.
      return names[themeIndex >= 0 && themeIndex < names.length ? themeIndex : 0];
   }

   public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String title) {
      actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
      actionBar.setTitle(title);
   }

   /**
    * Names the screen after the theme.
    */
   public static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
      activity.setTitle(getThemeName(activity, themeIndex));
   }

   public static void updateActionBar(ActionBar actionBar, int themeIndex) {
      // A screen without an action bar is left unchanged.
      if (actionBar != null) {
         actionBar.setDisplayShowTitleEnabled(true);
      }
   }

   /**
    * Checks a checkable item that the activity left unhandled.
    */
   public static boolean handleMenuItem(Activity activity, MenuItem item) {
      // Non-checkable items are reported as unhandled, so the caller can pass them on.
      if (item.isCheckable()) {
         item.setChecked(true);
         return true;
      }
      return false;
   }
}

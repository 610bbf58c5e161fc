/*
 * Makes the activity's standard list fully transparent (colour 0) so the screen's background image
 * shows through; a screen without a view with android.R.id.list is left as it is.
 */
package com.zenlelio.violinmusic;

import android.app.Activity;
import android.widget.ListView;

/**
 * The app's colours on a screen: the list lies over the background image, so it keeps no
 * background of its own.
 */
public final class AppTheme {
   private AppTheme() {
   }

   public static void apply(Activity activity) {
      ListView list = (ListView) activity.findViewById(android.R.id.list);
      if (list != null) {
         list.setBackgroundColor(0);
         list.setCacheColorHint(0);
      }
   }
}

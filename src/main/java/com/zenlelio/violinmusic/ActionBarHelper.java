/*
 * Resolves a string resource at runtime by a name built from the screen name, and returns an empty
 * string when getIdentifier finds none (id 0).
 */
package com.zenlelio.violinmusic;

import android.content.Context;

/**
 * Looks up a screen's action bar title in the app's strings: "actionbar_title_" + screen name.
 */
public class ActionBarHelper {
   public String lookup(Context context, String screen) {
      int id = context.getResources().getIdentifier("actionbar_title_" + screen, "string", context.getPackageName());
      return id == 0 ? "" : context.getString(id);
   }
}

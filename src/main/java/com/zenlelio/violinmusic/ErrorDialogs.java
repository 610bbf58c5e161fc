/*
 * Builds the alert dialog shown when track info cannot be loaded.
 */
package com.zenlelio.violinmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class ErrorDialogs {
   private ErrorDialogs() {
   }

   /**
    * The dialog that says track info could not be had.
    */
   public static Dialog create(Activity activity) {
      // The OK button has no listener, so pressing it just closes the dialog; the dialog is
      // returned unshown for the caller to show.
      return new AlertDialog.Builder(activity)
         .setTitle(R.string.track_info_dialog_title)
         .setMessage(R.string.track_info_error)
         .setPositiveButton(android.R.string.ok, null)
         .create();
   }
}

/*
 * Lifecycle calls from the screen reach only empty bodies here, so none can throw.
 */
package com.zenlelio.violinmusic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad and analytics hook, which is not part of this build: it is told of
 * each step of the screen's life and does nothing with it, so the app runs without that service.
 */
public final class ActivityTracker {
   private ActivityTracker() {
   }

   public static void attach(Activity activity, LinearLayout layout) {
   }

   public static void onStart(Activity activity) {
   }

   public static void onStop(Activity activity) {
   }

   public static void onDestroy(Activity activity) {
   }

   public static void onPause(Activity activity) {
   }

   public static void onResume(Activity activity) {
   }

   public static void onRestart() {
   }

   public static void onBackPressed(Activity activity) {
   }
}

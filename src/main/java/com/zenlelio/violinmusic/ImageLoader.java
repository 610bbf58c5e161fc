/*
 * Sets a drawable resource on an ImageView, synchronously on the calling thread.
 */
package com.zenlelio.violinmusic;

import android.content.res.Resources;
import android.widget.ImageView;

public final class ImageLoader {
   private ImageLoader() {
   }

   public static void loadImage(ImageView view, Resources resources, int resId) {
      view.setImageDrawable(resources.getDrawable(resId));
   }
}

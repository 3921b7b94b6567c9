// Stand-in for Google Play services: loads the image at a file URI on the main thread.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class ImageManager
{
  public interface OnImageLoadedListener
  {
    void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
  }

  public static ImageManager create(Context context) { return new ImageManager(); }

  public void loadImage(final OnImageLoadedListener listener, final Uri uri)
  {
    new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, Drawable.createFromPath(uri.getPath()), true));
  }
}

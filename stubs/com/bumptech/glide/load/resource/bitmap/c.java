// Stand-in: Glide's pooled bitmap resource under the obfuscated name that the d/ files call; no
// package serves it. It is Glide 3.7.0's BitmapResource.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.a.e;
import com.bumptech.glide.load.b.x;

public class c extends BitmapResource implements x<Bitmap> {
  public c(Bitmap bitmap, e bitmapPool) {
    super(bitmap, bitmapPool);
  }

  @Override public Bitmap b() {
    return get();
  }

  @Override public int c() {
    return getSize();
  }

  @Override public void d() {
    recycle();
  }
}

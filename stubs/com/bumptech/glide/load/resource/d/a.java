// Stand-in: Glide's GIF-or-bitmap holder under the obfuscated name that the d/ files call; no
// package serves it. b() is the bitmap resource, c() the GIF resource, a() the size of the one
// that is set.
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.x;

public class a {
  private final x<Bitmap> bitmapResource;
  private final x<com.bumptech.glide.load.resource.c.b> gifResource;

  public a(x<Bitmap> bitmapResource, x<com.bumptech.glide.load.resource.c.b> gifResource) {
    this.bitmapResource = bitmapResource;
    this.gifResource = gifResource;
  }

  public int a() {
    return bitmapResource != null ? bitmapResource.c() : gifResource.c();
  }

  public x<Bitmap> b() {
    return bitmapResource;
  }

  public x<com.bumptech.glide.load.resource.c.b> c() {
    return gifResource;
  }
}

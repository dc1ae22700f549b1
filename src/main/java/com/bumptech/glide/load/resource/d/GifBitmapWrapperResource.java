package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.x;

public class GifBitmapWrapperResource implements x {
  private final a data;

  @Override
  public Object b() {
    return (a());
  }


  /**
   * Rejects null here so every later call can use the wrapped value without checking.
   */
  public GifBitmapWrapperResource(a data) {
    if (data == null) {
      throw new NullPointerException("Data must not be null");
    }
    this.data = data;
  }


  public a a() {
    return data;
  }


  @Override public int c() {
    return data.a();
  }


  /**
   * Releases whichever inner resources are present; a null one is skipped, and both are released
   * when both are set.
   */
  @Override public void d() {
    x<Bitmap> bitmapResource = data.b();
    if (bitmapResource != null) {
      bitmapResource.d();
    }
    x<com.bumptech.glide.load.resource.c.b> gifDataResource = data.c();
    if (gifDataResource != null) {
      gifDataResource.d();
    }
  }
}

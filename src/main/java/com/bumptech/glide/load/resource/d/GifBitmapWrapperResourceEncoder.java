package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.x;

import java.io.OutputStream;

public class GifBitmapWrapperResourceEncoder implements com.bumptech.glide.load.f<a> {
  private final com.bumptech.glide.load.f<Bitmap> bitmapEncoder;
  private final com.bumptech.glide.load.f<com.bumptech.glide.load.resource.c.b> gifEncoder;
  private String id;


  public GifBitmapWrapperResourceEncoder(com.bumptech.glide.load.f<Bitmap> bitmapEncoder,
           com.bumptech.glide.load.f<com.bumptech.glide.load.resource.c.b> gifEncoder) {
    this.bitmapEncoder = bitmapEncoder;
    this.gifEncoder = gifEncoder;
  }

  /**
   * Uses the bitmap encoder when a bitmap resource is present, otherwise hands c() to the GIF
   * encoder. The result is that encoder's success flag.
   */
  @Override public boolean a(x<a> data, OutputStream os) {
    a wrapper = data.b();
    x<Bitmap> bitmapResource = wrapper.b();
    final boolean success;
    if (bitmapResource != null) {
      success = bitmapEncoder.a(bitmapResource, os);
    } else {
      success = gifEncoder.a(wrapper.c(), os);
    }
    return success;
  }


  @Override public String a() {
    // Cached on first use: the bitmap encoder's id followed by the GIF encoder's id.
    if (id == null) {
      id = bitmapEncoder.a() + gifEncoder.a();
    }
    return id;
  }
}

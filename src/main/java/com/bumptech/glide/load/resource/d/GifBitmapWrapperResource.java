/*
 * Holds a GifBitmapWrapper as an engine resource. It reports the wrapper's own size, and on
 * recycle it releases the inner bitmap resource and the inner GIF resource, each only if present.
 * The constructor rejects null, so get, getSize and recycle can use the wrapper without checking
 * it.
 */
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;

public class GifBitmapWrapperResource implements Resource<GifBitmapWrapper> {
  private final GifBitmapWrapper data;

  public GifBitmapWrapperResource(GifBitmapWrapper data) {
    if (data == null) {
      throw new NullPointerException("Data must not be null");
    }
    this.data = data;
  }


  @Override public GifBitmapWrapper get() {
    return data;
  }


  @Override public int getSize() {
    return data.getSize();
  }


  /**
   * Releases whichever inner resource is present; the other one is null and skipped.
   */
  @Override public void recycle() {
    Resource<Bitmap> bitmapResource = data.getBitmapResource();
    if (bitmapResource != null) {
      bitmapResource.recycle();
    }
    Resource<GifDrawable> gifDataResource = data.getGifResource();
    if (gifDataResource != null) {
      gifDataResource.recycle();
    }
  }
}

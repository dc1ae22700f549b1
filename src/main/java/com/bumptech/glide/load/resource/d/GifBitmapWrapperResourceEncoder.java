/*
 * Encodes a GifBitmapWrapper by delegating to one of two encoders, depending on which inner
 * resource the wrapper holds. The cache id joins the bitmap encoder's id with the GIF encoder's
 * id, in that order. It is built on the first getId call and reused after that.
 */
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;

import java.io.OutputStream;

public class GifBitmapWrapperResourceEncoder implements ResourceEncoder<GifBitmapWrapper> {
  private final ResourceEncoder<Bitmap> bitmapEncoder;
  private final ResourceEncoder<GifDrawable> gifEncoder;
  private String id;


  public GifBitmapWrapperResourceEncoder(ResourceEncoder<Bitmap> bitmapEncoder,
           ResourceEncoder<GifDrawable> gifEncoder) {
    this.bitmapEncoder = bitmapEncoder;
    this.gifEncoder = gifEncoder;
  }

  /**
   * Uses the bitmap encoder when a bitmap resource is present, otherwise hands the GIF resource to
   * the GIF encoder. The result is that encoder's success flag.
   */
  @Override public boolean encode(Resource<GifBitmapWrapper> data, OutputStream os) {
    GifBitmapWrapper wrapper = data.get();
    Resource<Bitmap> bitmapResource = wrapper.getBitmapResource();
    final boolean success;
    if (bitmapResource != null) {
      success = bitmapEncoder.encode(bitmapResource, os);
    } else {
      // A wrapper without a bitmap resource goes to the GIF encoder, and its GIF resource is
      // passed exactly as the wrapper returns it.
      success = gifEncoder.encode(wrapper.getGifResource(), os);
    }
    return success;
  }


  @Override public String getId() {
    if (id == null) {
      id = bitmapEncoder.getId() + gifEncoder.getId();
    }
    return id;
  }
}

package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.x;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;

import java.io.IOException;
import java.io.InputStream;

public class GifBitmapWrapperResourceDecoder implements com.bumptech.glide.load.e<com.bumptech.glide.load.c.h, a> {
  private static final ImageTypeParser a_3 = new ImageTypeParser();
  private static final BufferedStreamFactory b = new BufferedStreamFactory();


  private final com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> d;
  private final com.bumptech.glide.load.e<com.bumptech.glide.load.c.h, Bitmap> c;
  private final ImageTypeParser f;
  private final BufferedStreamFactory g;
  private final com.bumptech.glide.load.b.a.e e;
  private String h;


  public GifBitmapWrapperResourceDecoder(com.bumptech.glide.load.e<com.bumptech.glide.load.c.h, Bitmap> bitmapDecoder,
           com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> gifDecoder,
           com.bumptech.glide.load.b.a.e bitmapPool) {
    this(bitmapDecoder, gifDecoder, bitmapPool, a_3, b);
  }


  GifBitmapWrapperResourceDecoder(com.bumptech.glide.load.e<com.bumptech.glide.load.c.h, Bitmap> bitmapDecoder,
    com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> gifDecoder,
    com.bumptech.glide.load.b.a.e bitmapPool, ImageTypeParser parser,
    BufferedStreamFactory streamFactory) {
    this.c = bitmapDecoder;
    this.d = gifDecoder;
    this.e = bitmapPool;
    this.f = parser;
    this.g = streamFactory;
  }


  /**
   * The pooled scratch buffer goes back in finally, so it is returned even when decoding throws. A
   * null decode result gives null, not an empty wrapper.
   */
  @Override public x<a> a(com.bumptech.glide.load.c.h source, int width, int height) throws IOException {
    com.bumptech.glide.i.a pool = com.bumptech.glide.i.a.a();
    byte[] tempBytes = pool.b();
    a wrapper;
    try {
      wrapper = a(source, width, height, tempBytes);
    } finally {
      pool.a(tempBytes);
    }
    if (wrapper != null) {
      GifBitmapWrapperResource result = (new GifBitmapWrapperResource(wrapper));
      return result;
    } else {
      return null;
    }
  }


  private a a(com.bumptech.glide.load.c.h source, int width, int height,
              byte[] bytes) throws IOException {
    final a result;
    // Only a stream source can have its header sniffed; any other source goes straight to the
    // bitmap decoder.
    if (source.a() != null) {
      result = b(source, width, height, bytes);
    } else {
      result = b(source, width, height);
    }
    return result;
  }


  private a b(com.bumptech.glide.load.c.h source, int width, int height, byte[] bytes)
      throws IOException {
    InputStream bis = g.a(source.a(), bytes);
    // Header sniffing must stay within the 2048-byte mark, or reset may fail and the stream cannot
    // be rewound for decoding.
    bis.mark(2048);
    ImageHeaderParser.ImageType type = f.a(bis);
    bis.reset();

    a result = null;
    if (type == ImageHeaderParser.ImageType.GIF) {
      result = a(bis, width, height);
    }

    // A GIF whose decode gave null also falls back to the bitmap decoder, on the same stream.
    if (result == null) {

      com.bumptech.glide.load.c.h forBitmapDecoder =
          new com.bumptech.glide.load.c.h(bis, source.b());
      result = b(forBitmapDecoder, width, height);
    }
    return result;
  }


  private a a(InputStream is, int width, int height) throws IOException {
    final a result;
    x<com.bumptech.glide.load.resource.c.b> decoded = d.a(is, width, height);
    if (decoded != null) {
      com.bumptech.glide.load.resource.c.b gifDrawable = decoded.b();
      // The GIF result is kept only when e() is above 1. Otherwise b() is wrapped as a bitmap
      // resource backed by the pool.
      if (gifDrawable.e() > 1) {
        result = new a(null, decoded);
      } else {
        com.bumptech.glide.load.resource.bitmap.c bitmapResource =
            new com.bumptech.glide.load.resource.bitmap.c(gifDrawable.b(), e);
        result = new a(bitmapResource, null);
      }
    } else {
      result = null;
    }
    return result;
  }


  private a b(com.bumptech.glide.load.c.h source, int width, int height)
      throws IOException {
    x<Bitmap> bitmapResource = c.a(source, width, height);
    return bitmapResource != null ? new a(bitmapResource, null) : null;
  }


  @Override public String a() {
    // The id is built once and cached: the GIF decoder's id, then the bitmap decoder's id.
    if (h == null) {
      h = d.a() + c.a();
    }

    return h;
  }
}

package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.x;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;

import java.io.IOException;
import java.io.InputStream;

public class GifBitmapWrapperResourceDecoder implements com.bumptech.glide.load.e<com.bumptech.glide.load.c.h, a> {
  private static final ImageTypeParser DEFAULT_PARSER = new ImageTypeParser();
  private static final BufferedStreamFactory DEFAULT_STREAM_FACTORY = new BufferedStreamFactory();


  private final com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> gifDecoder;
  private final com.bumptech.glide.load.e<com.bumptech.glide.load.c.h, Bitmap> bitmapDecoder;
  private final ImageTypeParser parser;
  private final BufferedStreamFactory streamFactory;
  private final com.bumptech.glide.load.b.a.e bitmapPool;
  private String id;


  public GifBitmapWrapperResourceDecoder(com.bumptech.glide.load.e<com.bumptech.glide.load.c.h, Bitmap> bitmapDecoder,
           com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> gifDecoder,
           com.bumptech.glide.load.b.a.e bitmapPool) {
    this(bitmapDecoder, gifDecoder, bitmapPool, DEFAULT_PARSER, DEFAULT_STREAM_FACTORY);
  }


  GifBitmapWrapperResourceDecoder(com.bumptech.glide.load.e<com.bumptech.glide.load.c.h, Bitmap> bitmapDecoder,
    com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> gifDecoder,
    com.bumptech.glide.load.b.a.e bitmapPool, ImageTypeParser parser,
    BufferedStreamFactory streamFactory) {
    this.bitmapDecoder = bitmapDecoder;
    this.gifDecoder = gifDecoder;
    this.bitmapPool = bitmapPool;
    this.parser = parser;
    this.streamFactory = streamFactory;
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
      wrapper = decode(source, width, height, tempBytes);
    } finally {
      pool.a(tempBytes);
    }
    if (wrapper != null) {
      return new GifBitmapWrapperResource(wrapper);
    } else {
      return null;
    }
  }


  private a decode(com.bumptech.glide.load.c.h source, int width, int height,
              byte[] bytes) throws IOException {
    final a result;
    // Only a stream source can have its header sniffed; any other source goes straight to the
    // bitmap decoder.
    if (source.a() != null) {
      result = decodeStream(source, width, height, bytes);
    } else {
      result = decodeBitmapWrapper(source, width, height);
    }
    return result;
  }


  private a decodeStream(com.bumptech.glide.load.c.h source, int width, int height, byte[] bytes)
      throws IOException {
    InputStream bis = streamFactory.build(source.a(), bytes);
    // Header sniffing must stay within the 2048-byte mark, or reset may fail and the stream cannot
    // be rewound for decoding.
    bis.mark(2048);
    ImageHeaderParser.ImageType type = parser.parse(bis);
    bis.reset();

    a result = null;
    if (type == ImageHeaderParser.ImageType.GIF) {
      result = decodeGifWrapper(bis, width, height);
    }

    // A GIF whose decode gave null also falls back to the bitmap decoder, on the same stream.
    if (result == null) {

      com.bumptech.glide.load.c.h forBitmapDecoder =
          new com.bumptech.glide.load.c.h(bis, source.b());
      result = decodeBitmapWrapper(forBitmapDecoder, width, height);
    }
    return result;
  }


  private a decodeGifWrapper(InputStream is, int width, int height) throws IOException {
    final a result;
    x<com.bumptech.glide.load.resource.c.b> decoded = gifDecoder.a(is, width, height);
    if (decoded != null) {
      com.bumptech.glide.load.resource.c.b gifDrawable = decoded.b();
      // The GIF result is kept only when e() is above 1. Otherwise b() is wrapped as a bitmap
      // resource backed by the pool.
      if (gifDrawable.e() > 1) {
        result = new a(null, decoded);
      } else {
        com.bumptech.glide.load.resource.bitmap.c bitmapResource =
            new com.bumptech.glide.load.resource.bitmap.c(gifDrawable.b(), bitmapPool);
        result = new a(bitmapResource, null);
      }
    } else {
      result = null;
    }
    return result;
  }


  private a decodeBitmapWrapper(com.bumptech.glide.load.c.h source, int width, int height)
      throws IOException {
    x<Bitmap> bitmapResource = bitmapDecoder.a(source, width, height);
    return bitmapResource != null ? new a(bitmapResource, null) : null;
  }


  @Override public String a() {
    // The id is built once and cached: the GIF decoder's id, then the bitmap decoder's id.
    if (id == null) {
      id = gifDecoder.a() + bitmapDecoder.a();
    }

    return id;
  }
}

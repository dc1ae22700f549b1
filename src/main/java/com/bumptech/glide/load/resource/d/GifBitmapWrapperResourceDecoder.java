/*
 * Decodes an ImageVideoWrapper into a GifBitmapWrapper that holds either an animated GIF or a
 * single bitmap. The public decode borrows a scratch byte array from the shared pool for the whole
 * call. A source with a stream is buffered over that array and its header is sniffed; GIF data
 * goes to the GIF decoder first, and anything else, or a GIF the GIF decoder rejects, goes to the
 * bitmap decoder on the same buffered stream. A source without a stream goes straight to the
 * bitmap decoder. When no decoder yields a result, decode returns a null resource.
 */
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.util.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;

public class GifBitmapWrapperResourceDecoder implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {
  private static final ImageTypeParser DEFAULT_PARSER = new ImageTypeParser();
  private static final BufferedStreamFactory DEFAULT_STREAM_FACTORY = new BufferedStreamFactory();


  private final ResourceDecoder<InputStream, GifDrawable> gifDecoder;
  private final ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder;
  private final ImageTypeParser parser;
  private final BufferedStreamFactory streamFactory;
  private final BitmapPool bitmapPool;
  /**
   * Cache key, built by getId on its first call and reused after that.
   */
  private String id;


  public GifBitmapWrapperResourceDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder,
           ResourceDecoder<InputStream, GifDrawable> gifDecoder,
           BitmapPool bitmapPool) {
    this(bitmapDecoder, gifDecoder, bitmapPool, DEFAULT_PARSER, DEFAULT_STREAM_FACTORY);
  }


  /**
   * Lets the header parser and the stream factory be supplied; the public constructor passes the
   * shared static defaults.
   */
  GifBitmapWrapperResourceDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder,
    ResourceDecoder<InputStream, GifDrawable> gifDecoder,
    BitmapPool bitmapPool, ImageTypeParser parser,
    BufferedStreamFactory streamFactory) {
    this.bitmapDecoder = bitmapDecoder;
    this.gifDecoder = gifDecoder;
    this.bitmapPool = bitmapPool;
    this.parser = parser;
    this.streamFactory = streamFactory;
  }


  @Override public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
    ByteArrayPool pool = ByteArrayPool.get();
    byte[] tempBytes = pool.getBytes();
    GifBitmapWrapper wrapper;
    try {
      wrapper = decode(source, width, height, tempBytes);
    } finally {
      pool.releaseBytes(tempBytes);
    }
    if (wrapper != null) {
      return new GifBitmapWrapperResource(wrapper);
    } else {
      return null;
    }
  }


  private GifBitmapWrapper decode(ImageVideoWrapper source, int width, int height,
              byte[] bytes) throws IOException {
    final GifBitmapWrapper result;
    // With no stream, for example a source that only has a file descriptor, type sniffing is
    // skipped entirely.
    if (source.getStream() != null) {
      result = decodeStream(source, width, height, bytes);
    } else {
      result = decodeBitmapWrapper(source, width, height);
    }
    return result;
  }


  private GifBitmapWrapper decodeStream(ImageVideoWrapper source, int width, int height, byte[] bytes)
      throws IOException {
    InputStream bis = streamFactory.build(source.getStream(), bytes);
    // The mark and reset let the parser read the header, then rewind so the chosen decoder sees
    // the bytes from the start. The 2048 limit bounds how far the parser may read before reset
    // stops being valid.
    bis.mark(2048);
    ImageHeaderParser.ImageType type = parser.parse(bis);
    bis.reset();

    GifBitmapWrapper result = null;
    if (type == ImageHeaderParser.ImageType.GIF) {
      result = decodeGifWrapper(bis, width, height);
    }

    // Reached both for non-GIF types and when the GIF decoder returned nothing. The bitmap decoder
    // gets the buffered stream, not the raw one, along with the original file descriptor.
    if (result == null) {

      ImageVideoWrapper forBitmapDecoder =
          new ImageVideoWrapper(bis, source.getFileDescriptor());
      result = decodeBitmapWrapper(forBitmapDecoder, width, height);
    }
    return result;
  }


  private GifBitmapWrapper decodeGifWrapper(InputStream is, int width, int height) throws IOException {
    final GifBitmapWrapper result;
    Resource<GifDrawable> decoded = gifDecoder.decode(is, width, height);
    if (decoded != null) {
      GifDrawable gifDrawable = decoded.get();
      // The GIF result is kept only when it has more than one frame. Otherwise its first frame is
      // wrapped as a bitmap resource backed by the pool.
      if (gifDrawable.getFrameCount() > 1) {
        result = new GifBitmapWrapper(null, decoded);
      } else {
        BitmapResource bitmapResource =
            new BitmapResource(gifDrawable.getFirstFrame(), bitmapPool);
        result = new GifBitmapWrapper(bitmapResource, null);
      }
    } else {
      result = null;
    }
    return result;
  }


  private GifBitmapWrapper decodeBitmapWrapper(ImageVideoWrapper source, int width, int height)
      throws IOException {
    Resource<Bitmap> bitmapResource = bitmapDecoder.decode(source, width, height);
    // A null here flows up through decode and becomes a null resource for the caller.
    return bitmapResource != null ? new GifBitmapWrapper(bitmapResource, null) : null;
  }


  @Override public String getId() {
    // The GIF decoder id comes first. For example, ids "g" and "b" give "gb".
    if (id == null) {
      id = gifDecoder.getId() + bitmapDecoder.getId();
    }

    return id;
  }
}

// Stand-in: Glide's GIF under the obfuscated name that the d/ files call; no package serves it.
// It holds the GIF's bytes; Glide 3.7.0's GifHeaderParser counts the frames (e()) and its
// GifDecoder decodes the first frame (b()).
package com.bumptech.glide.load.resource.c;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

public class b {
  private final byte[] data;
  private final GifHeader header;

  public b(byte[] data) {
    this.data = data;
    this.header = new GifHeaderParser().setData(data).parseHeader();
  }

  public Bitmap b() {
    GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
      @Override public Bitmap obtain(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
      }

      @Override public void release(Bitmap bitmap) {
      }
    });
    decoder.setData(header, data);
    decoder.advance();
    return decoder.getNextFrame();
  }

  public int e() {
    return header.getNumFrames();
  }
}

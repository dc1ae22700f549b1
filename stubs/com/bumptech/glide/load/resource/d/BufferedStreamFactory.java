// Stand-in: the buffered-stream factory that the d/ decoder calls; Glide's own is package-private
// and no package serves it. It hands on to Glide 3.7.0's RecyclableBufferedInputStream.
package com.bumptech.glide.load.resource.d;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.InputStream;

class BufferedStreamFactory {
  InputStream build(InputStream is, byte[] buffer) {
    return new RecyclableBufferedInputStream(is, buffer);
  }
}

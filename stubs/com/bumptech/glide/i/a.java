// Stand-in: Glide's pool of scratch buffers under the obfuscated name that the d/ files call; no
// package serves it. It hands on to Glide 3.7.0's ByteArrayPool.
package com.bumptech.glide.i;

import com.bumptech.glide.util.ByteArrayPool;

public final class a {
  private static final a POOL = new a();

  public static a a() {
    return POOL;
  }

  public byte[] b() {
    return ByteArrayPool.get().getBytes();
  }

  public boolean a(byte[] bytes) {
    return ByteArrayPool.get().releaseBytes(bytes);
  }
}

// Stand-in: Glide's stream or file-descriptor source under the obfuscated name that the d/ files
// call; no package serves it. It is Glide 3.7.0's ImageVideoWrapper.
package com.bumptech.glide.load.c;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.model.ImageVideoWrapper;

import java.io.InputStream;

public class h extends ImageVideoWrapper {
  public h(InputStream stream, ParcelFileDescriptor fileDescriptor) {
    super(stream, fileDescriptor);
  }

  public InputStream a() {
    return getStream();
  }

  public ParcelFileDescriptor b() {
    return getFileDescriptor();
  }
}

// Stand-in: Glide's resource encoder under the obfuscated name that the d/ files call; no package
// serves it. a(data, os) writes the resource and tells whether it did, a() is the encoder's id.
package com.bumptech.glide.load;

import com.bumptech.glide.load.b.x;

import java.io.OutputStream;

public interface f<T> {
  boolean a(x<T> data, OutputStream os);

  String a();
}

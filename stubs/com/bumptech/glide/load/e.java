// Stand-in: Glide's resource decoder under the obfuscated name that the d/ files call; no package
// serves it. a(source, width, height) decodes, a() is the decoder's id.
package com.bumptech.glide.load;

import com.bumptech.glide.load.b.x;

import java.io.IOException;

public interface e<T, Z> {
  x<Z> a(T source, int width, int height) throws IOException;

  String a();
}

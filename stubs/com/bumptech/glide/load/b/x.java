// Stand-in: Glide's resource type under the obfuscated name that the d/ files call; no package
// serves it. b() is the held value, c() its size in bytes, d() gives it back.
package com.bumptech.glide.load.b;

public interface x<T> {
  T b();

  int c();

  void d();
}

// Stand-in: Glide's bitmap pool under the obfuscated name that the d/ files call; no package
// serves it. It is Glide 3.7.0's own BitmapPool.
package com.bumptech.glide.load.b.a;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public interface e extends BitmapPool {
}

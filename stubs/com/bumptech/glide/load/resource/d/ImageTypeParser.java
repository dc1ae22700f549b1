// Stand-in: the image-type sniffer that the d/ decoder calls; Glide's own is package-private and
// no package serves it. It hands on to Glide 3.7.0's ImageHeaderParser.
package com.bumptech.glide.load.resource.d;

import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;

import java.io.IOException;
import java.io.InputStream;

class ImageTypeParser {
  ImageHeaderParser.ImageType parse(InputStream is) throws IOException {
    return new ImageHeaderParser(is).getType();
  }
}

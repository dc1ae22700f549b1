/*
 * Placeholder drawable that is handed out immediately and later given a GlideDrawable through the
 * public resource field. Until then, alpha, filter and draw calls do nothing and the opacity is
 * unknown. Once the field is set, each call is forwarded to the loaded resource.
 */
package com.garmerex.twodchat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

public class DelegateDrawable extends Drawable {

    /**
     * Set by HtmlImageGetter's load callback. It stays null until the image arrives.
     */
    public GlideDrawable resource;

    @Override
    public void setAlpha(int alpha) {
        if (resource != null) {
            resource.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (resource != null) {
            resource.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        // Unknown while no image is loaded.
        return resource != null? resource.getOpacity() : PixelFormat.UNKNOWN;
    }

    @Override
    public void draw(Canvas canvas) {
        if (resource != null) {
            Paint p = new Paint();
            p.setColor(Color.TRANSPARENT);

            // The rectangle is drawn over the resource's own bounds, the ones set in the load
            // callback.
            canvas.drawRect(resource.getBounds(), p);
            resource.draw(canvas);

            // Starting the resource from draw makes animated images play once they are on screen.
            if (!resource.isRunning()) {
                resource.start();
            }
        }
    }
}

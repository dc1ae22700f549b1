/*
 * Image loader for Html.fromHtml. It returns an empty DelegateDrawable at once and starts a Glide
 * load for the source URL. When the image is ready, it is scaled to fit a 150px box, multiplied by
 * scale, and placed into the delegate. The TextView's text is then rebuilt so that every ImageSpan
 * with the same source draws the loaded image at its new size. The TextView is held weakly, so a
 * pending load does not keep the view alive.
 */
package com.garmerex.twodchat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.lang.ref.WeakReference;

public class HtmlImageGetter implements Html.ImageGetter {

    protected Context context;
    protected WeakReference<TextView> viewRef;
    /**
     * Multiplier applied after the 150px fit. ChatAdapter passes the screen density.
     */
    protected float scale = 1f;

    public HtmlImageGetter(TextView tv, float scale) {
        context = tv.getContext();
        viewRef = new WeakReference<>(tv);
        this.scale = scale;
    }

    @Override
    public Drawable getDrawable(final String source) {

        final DelegateDrawable drawable = new DelegateDrawable();

        // The load is asynchronous, so the empty delegate returned below is what Html first
        // embeds, with zero bounds.
        Glide.with(context)
                .load(source)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        int width = resource.getIntrinsicWidth();
                        int height = resource.getIntrinsicHeight();

                        // Keeps the aspect ratio by dividing both sides by the larger side / 150.
                        // For example, 300x200 gives a factor of 2 and becomes 150x100. At scale 2
                        // that becomes 300x200.
                        if (width > 150 || height > 150) {
                            float shrinkFactor = (float) Math.max(width, height) / 150;

                            width = (int) ((float) width / shrinkFactor);
                            height = (int) ((float) height / shrinkFactor);
                        }

                        // Compound assignment on an int truncates the scaled value back to an int.
                        width *= scale;
                        height *= scale;

                        resource.setBounds(0, 0, width, height);

                        drawable.resource = resource;

                        // must set bounds for ImageSpan to pick them up
                        drawable.setBounds(0, 0, width, height);

                        replaceImageSpans(source, drawable);
                    }
                });

        return drawable;
    }

    protected void replaceImageSpans(String source, Drawable img) {
        // If the view has been collected, the loaded image is not placed anywhere.
        TextView view = viewRef.get();

        if (view != null) {
            CharSequence text = view.getText();

            if (text instanceof Spanned) {
                // Text is copied into a SpannableString so that spans can be set on it before it
                // is written back.
                Spannable str = new SpannableString(text);
                ImageSpan[] imageSpans = str.getSpans(0, str.length(), ImageSpan.class);

                for (ImageSpan imageSpan : imageSpans) {
                    int start = str.getSpanStart(imageSpan);
                    int end = str.getSpanEnd(imageSpan);
                    int flags = str.getSpanFlags(imageSpan);

                    // Matching on the source URL updates every occurrence of the same image in the
                    // text and leaves other images alone.
                    if (source.equals(imageSpan.getSource())) {
                        str.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BOTTOM), start, end, flags);
                    }
                }

                // Setting the text again makes the view lay out with the new image bounds.
                view.setText(str);
            }
        }
    }
}

/*
 * ImageView whose height follows its width. onMeasure replaces the height spec with the width
 * times aspect, reusing the width spec's mode. The default aspect of 1 gives a square; for
 * example, width 300 with aspect 0.5 gives a height spec of 150.
 */
package com.garmerex.twodchat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    private float aspect = 1.0f;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightSpec) {
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                        (int) (MeasureSpec.getSize(widthMeasureSpec) * aspect),
                        MeasureSpec.getMode(widthMeasureSpec)));
    }

    /**
     * Takes effect at the next measure pass; this setter does not request a new layout itself.
     */
    public void setAspect(float aspect) {
        this.aspect = aspect;
    }
}

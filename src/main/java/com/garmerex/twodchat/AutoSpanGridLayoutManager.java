/*
 * Computes one fixed span size for every grid item so that each item is about 72dp wide, out of
 * 2520 total spans. The value is worked out once in the constructor and returned for every
 * position.
 */
package com.garmerex.twodchat;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class AutoSpanGridLayoutManager extends GridLayoutManager {

    private Context context;
    int spanSize;
    /**
     * 2520 is the least common multiple of 1 through 10, so 2520 / i is an exact integer for each
     * column count the loop can return.
     */
    final static int SPAN_COUNT = 2520; // divisible by every value from 1 to 10

    public AutoSpanGridLayoutManager(Context context) {
        super(context, SPAN_COUNT);
        this.context = context;
        this.spanSize = computeSpanSize();

        // Every position gets the same size, so the number of columns is SPAN_COUNT / spanSize.
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return AutoSpanGridLayoutManager.this.spanSize;
            }
        });
    }

    protected int computeSpanSize() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = 72f;
        float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, displayMetrics);
        // This is the 72dp item width as a share of the screen width, scaled to 2520. On a
        // 360dp-wide screen it is 72 * 2520 / 360 = 504.
        int actualWidth = (int) (pxWidth * SPAN_COUNT / displayMetrics.widthPixels);

        // Returns 2520 / i for the first column count i whose items would overflow the row. With
        // 504, i = 6 gives 3024 > 2520, so the result is 420, which is 6 columns of 60dp each.
        // Above 720dp no i up to 10 overflows, so the raw share is returned, and it may not divide
        // 2520.
        for (int i = 1; i <= 10; i++) {
            if (i * actualWidth > SPAN_COUNT) {
                return SPAN_COUNT / i;
            }
        }

        return actualWidth;
    }
}

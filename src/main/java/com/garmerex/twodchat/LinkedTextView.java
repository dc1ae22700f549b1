/*
 * TextView whose touch handling runs as usual but reports the event as consumed only while
 * setLinkTouched has set the flag. Otherwise it returns false, leaving the event unconsumed. It
 * also always reports that it has no focusable content.
 */
package com.garmerex.twodchat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkedTextView extends TextView {

    private boolean linkTouched = false;

    public LinkedTextView(Context context) {
        super(context);
    }

    public LinkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return linkTouched;
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }

    public void setLinkTouched(boolean touched) {
        linkTouched = touched;
    }
}

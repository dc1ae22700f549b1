/*
 * Movement method that makes link spans in a text view respond to taps: the link is selected on
 * press and clicked on release. One lazily made shared instance serves every view.
 */
package com.garmerex.twodchat;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 消息中链接的跳转
 */

public class LinkTouchMovementMethod extends LinkMovementMethod {

    private static LinkTouchMovementMethod instance;

    public static LinkTouchMovementMethod sharedInstance() {
        if (instance == null) {
            instance = new LinkTouchMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean handled = false;
        int action = event.getAction();

        // Only press and release are examined here; moves, cancels and other actions go straight
        // to the default scrolling handling.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // The touch point is turned into layout coordinates by subtracting padding and adding
            // scroll. For a tap at x 50 with 10 padding and scrollX 30, x becomes 70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            // Tells the custom text view whether this touch hit a link.
            if (widget instanceof LinkedTextView) {
                ((LinkedTextView)widget).setLinkTouched(link.length != 0);
            }
            if (link.length != 0) {
                handled = true;
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                }
            } else {
                // Off a link, the selection is cleared and the event goes to scrolling, yet false
                // is still returned.
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
            }
            return handled;
        }

        return Touch.onTouchEvent(widget, buffer, event);
    }
}

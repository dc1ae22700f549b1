package com.garmerex.twodchat;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Tag handler that applies strikethrough spans for strike and s tags.
 *
 * @see Html.TagHandler
 */
public class StrikethroughTagHandler implements Html.TagHandler {
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // "strike" is matched ignoring case, but "s" only in lower case.
        if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
            applyStrike(opening, output);
        }
    }

    /**
     * Marks the start of a strike when opening, and replaces the mark with a finished
     * strikethrough span when closing.
     *
     * @param opening If strike is opening or closing
     * @param output Editable to apply change to
     */
    private void applyStrike(boolean opening, Editable output) {
        int len = output.length();
        if (opening) {
            // A zero-length span with the SPAN_MARK_MARK flag records where the strike opened.
            // findStrikeSpan recognises open marks by this exact flag.
            output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
        } else {
            // Closes the last open mark, so nested strike tags pair innermost first.
            Object overlappingSpan = findStrikeSpan(output, StrikethroughSpan.class);
            int where = output.getSpanStart(overlappingSpan);

            output.removeSpan(overlappingSpan);

            // If no text lies between the tags, the mark is removed and no span is added.
            if (where != len) {
                output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Find the last span of the given kind that is still marked as open.
     *
     * @param text Editable to look from
     * @param kind Class to find
     * @return The open span of the class kind, or null if there is none
     */
    private Object findStrikeSpan(Editable text, Class<?> kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);

        if (spans.length != 0) {
            // Scans from the end of the returned array so the most recently opened mark is found
            // first.
            for (int i = spans.length; i > 0; i--) {
                if (text.getSpanFlags(spans[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return spans[i - 1];
                }
            }

            return null;
        }
        return null;

    }
}

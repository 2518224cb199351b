// Stand-in for hashtag-helper (com.github.danylovolokh:hashtag-helper): colours #tags in a TextView and makes them clickable.
package com.volokh.danylo.hashtaghelper;

import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Finds "#tag" runs in a TextView's text (letters, digits and the extra symbols given to create),
 * colours them and reports a click on one with the tag text without '#'. The spans are re-applied
 * whenever the text changes.
 */
public final class HashTagHelper {

    /** Told which tag was clicked, without the leading '#'. */
    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    /** Factory for HashTagHelper. */
    public static final class Creator {
        private Creator() {
        }

        /** additionalHashTagChars: characters besides letters and digits that may appear in a tag. */
        public static HashTagHelper create(int color, OnHashTagClickListener listener, char... additionalHashTagChars) {
            return new HashTagHelper(color, listener, additionalHashTagChars);
        }
    }

    private final int color;
    private final OnHashTagClickListener listener;
    private final char[] additionalChars;
    private TextView textView;

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            applySpans(s);
        }
    };

    private HashTagHelper(int color, OnHashTagClickListener listener, char[] additionalChars) {
        this.color = color;
        this.listener = listener;
        this.additionalChars = additionalChars != null ? additionalChars.clone() : new char[0];
    }

    /** Starts handling the TextView: its current text and every later text gets tag spans. */
    public void handle(TextView view) {
        if (textView != null) {
            textView.removeTextChangedListener(watcher);
        }
        textView = view;
        view.addTextChangedListener(watcher);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // With a watcher attached TextView keeps its text Editable, so the watcher styles it.
        view.setText(view.getText(), TextView.BufferType.SPANNABLE);
        CharSequence text = view.getText();
        if (text instanceof Spannable) {
            applySpans((Spannable) text);
        }
    }

    private void applySpans(Spannable text) {
        for (TagSpan old : text.getSpans(0, text.length(), TagSpan.class)) {
            text.removeSpan(old);
        }
        int length = text.length();
        int i = 0;
        while (i < length) {
            if (text.charAt(i) == '#') {
                int end = i + 1;
                while (end < length && isTagChar(text.charAt(end))) {
                    end++;
                }
                if (end > i + 1) {
                    text.setSpan(new TagSpan(), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = end;
            } else {
                i++;
            }
        }
    }

    private boolean isTagChar(char c) {
        if (Character.isLetterOrDigit(c)) {
            return true;
        }
        for (char extra : additionalChars) {
            if (c == extra) {
                return true;
            }
        }
        return false;
    }

    /** Coloured, clickable span over one "#tag". */
    private final class TagSpan extends ClickableSpan {
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(color);
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (listener == null || !(widget instanceof TextView)) {
                return;
            }
            CharSequence text = ((TextView) widget).getText();
            if (!(text instanceof Spanned)) {
                return;
            }
            int start = ((Spanned) text).getSpanStart(this);
            int end = ((Spanned) text).getSpanEnd(this);
            if (start >= 0 && end > start + 1) {
                listener.onHashTagClicked(text.subSequence(start + 1, end).toString());
            }
        }
    }
}

/*
 * A TextView that, when readMore is set, shows its text followed by "... " and a tappable label,
 * and passes taps on the label to an EventListener. Each setText call stores the raw text and
 * rebuilds what is shown. The label's colour and wording come from styled attributes, with
 * defaults.
 */
package com.cyberel.socialapp.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import store.innovativedeveloper.socialapp.R;

public class ReadMoreView extends AppCompatTextView {

    private TextView.BufferType bufferType;
    /**
     * Put between the text and the label: "Hi" with the label "more" shows as "Hi... more".
     */
    private static final String ELLIPSIZE = "... ";
    private int colorClickableText;
    private CharSequence text;
    private CharSequence trimCollapsedText;
    private boolean readMore;
    private ReadMoreClickableSpan viewMoreSpan;
    private EventListener onReadMoreListener;

    public void setOnReadMoreListener(EventListener onReadMoreListener) {
        this.onReadMoreListener = onReadMoreListener;
    }

    public void setColorClickableText(int colorClickableText) {
        this.colorClickableText = colorClickableText;
    }

    public void setTrimCollapsedText(CharSequence trimCollapsedText) {
        this.trimCollapsedText = trimCollapsedText;
    }

    public void setReadMore(boolean readMore) {
        this.readMore = readMore;
    }

    public ReadMoreView(Context context) {
        this(context, null);
    }

    public ReadMoreView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ReadMoreView);
        // Attributes are read by index 0 and 1 of the ReadMoreView styleable, so they depend on
        // the order in which it declares them.
        colorClickableText = ta.getColor(0, ContextCompat.getColor(context, com.devlomi.record_view.R.color.colorPrimary));
        int trimCollapsedTextResId = ta.getResourceId(1, R.string.trim_collapsed);
        trimCollapsedText = getResources().getString(trimCollapsedTextResId);
        ta.recycle();

        viewMoreSpan = new ReadMoreClickableSpan();
        // Rebuilds the shown text now that the label and span exist.
        setText();
    }

    private void setText() {
        super.setText(getDisplayableText(), bufferType);
        // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent highlight
        // hides the tap flash.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
    }


    private class ReadMoreClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            onReadMoreListener.onCollapsedClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Not calling super leaves the label without the underline and link colour that
            // ClickableSpan would add; only this colour is set.
            ds.setColor(colorClickableText);

        }
    }

    private CharSequence getDisplayableText() {
        return getTrimmedText(text);
    }

    private CharSequence getTrimmedText(CharSequence text) {

        int contentLen = text.length();
        SpannableStringBuilder content = new SpannableStringBuilder(text, 0, contentLen);

        // When readMore is false the raw text is returned unchanged, with no label or span.
        if (readMore) {
            Log.e("ReadMoreView", "collapsed");
            return addClickableSpan(content.append(ELLIPSIZE).append(trimCollapsedText), trimCollapsedText);


        }

        return text;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The raw text is kept so the label can be rebuilt on each call. getText returns the
        // decorated text. Null is kept as empty text, as TextView does.
        this.text = text == null ? "" : text;
        this.bufferType = type;
        setText();
    }

    private CharSequence addClickableSpan(SpannableStringBuilder stringBuilder, CharSequence trimText) {
        // The span covers only the last trimText.length() characters. For "Hi... more" (10
        // characters) and a 4-character label, it runs from 6 to 10.
        stringBuilder.setSpan(viewMoreSpan, stringBuilder.length() - trimText.length(), stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }


    public interface EventListener {
        void onCollapsedClick(View view);
    }
}

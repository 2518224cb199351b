// Stand-in for Nachos (com.hootsuite.android:nachos): a text field that turns typed words into chips.
package com.hootsuite.nachos;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.terminator.ChipTerminatorHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Text field whose words become chips when a terminator character is typed. Chips are the chip
 * texts separated by one space, each covered by a background span. Illegal characters are dropped
 * from typed input, and an edit that cuts into a chip removes the whole chip.
 */
public class NachoTextView extends AppCompatMultiAutoCompleteTextView {

    private static final int CHIP_COLOR = 0x55808080;

    private final Set<Character> terminators = new HashSet<>();
    private final Set<Character> illegalCharacters = new HashSet<>();
    /** True while the view rewrites its own text, so filter and watcher leave it alone. */
    private boolean rewriting;

    public NachoTextView(Context context) {
        super(context);
        init();
    }

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NachoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        InputFilter[] old = getFilters();
        InputFilter[] filters = Arrays.copyOf(old, old.length + 1);
        filters[old.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (rewriting || illegalCharacters.isEmpty()) {
                    return null;
                }
                StringBuilder kept = new StringBuilder();
                boolean dropped = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (illegalCharacters.contains(c)) {
                        dropped = true;
                    } else {
                        kept.append(c);
                    }
                }
                return dropped ? kept : null;
            }
        };
        setFilters(filters);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!rewriting) {
                    onEdited(s);
                }
            }
        });
    }

    /**
     * Makes c a terminator. behavior must be ChipTerminatorHandler.BEHAVIOR_CHIPIFY_ALL: typing c
     * turns every word that is not yet a chip into a chip.
     */
    public void addChipTerminator(char c, int behavior) {
        if (behavior != ChipTerminatorHandler.BEHAVIOR_CHIPIFY_ALL) {
            throw new IllegalArgumentException("unknown terminator behavior " + behavior);
        }
        terminators.add(c);
    }

    /** Characters that are dropped from typed or pasted text. */
    public void setIllegalCharacters(char... characters) {
        illegalCharacters.clear();
        for (char c : characters) {
            illegalCharacters.add(c);
        }
    }

    /** The chips in text order. */
    public List<Chip> getAllChips() {
        List<Chip> chips = new ArrayList<>();
        for (ChipSpan span : chipSpans(getText())) {
            chips.add(span);
        }
        return chips;
    }

    /** Replaces the whole text with one chip per non-blank entry. */
    public void setText(List<String> chipTexts) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (String chipText : chipTexts) {
            if (chipText == null || chipText.trim().isEmpty()) {
                continue;
            }
            String value = chipText.trim();
            int start = text.length();
            text.append(value);
            text.setSpan(new ChipSpan(value), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(' ');
        }
        rewriting = true;
        try {
            setText(text);
            setSelection(text.length());
        } finally {
            rewriting = false;
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        // A single-line keyboard sends Enter as an editor action instead of a '\n' character.
        if (terminators.contains('\n')) {
            chipifyAll(getText());
        }
        super.onEditorAction(actionCode);
    }

    private void onEdited(Editable s) {
        boolean terminated = false;
        for (int i = 0; i < s.length() && !terminated; i++) {
            terminated = terminators.contains(s.charAt(i));
        }
        if (terminated) {
            chipifyAll(s);
            return;
        }
        // A chip whose text was partly deleted or typed into is removed as a whole.
        List<ChipSpan> spans = chipSpans(s);
        rewriting = true;
        try {
            for (int i = spans.size() - 1; i >= 0; i--) {
                ChipSpan span = spans.get(i);
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                if (!s.subSequence(start, end).toString().equals(span.text)) {
                    s.removeSpan(span);
                    s.delete(start, end);
                }
            }
        } finally {
            rewriting = false;
        }
    }

    /** Keeps the chips and splits all other text (at whitespace and terminators) into new chips. */
    private void chipifyAll(Editable s) {
        List<String> chipTexts = new ArrayList<>();
        int position = 0;
        for (ChipSpan span : chipSpans(s)) {
            int start = s.getSpanStart(span);
            addWords(s.subSequence(position, start).toString(), chipTexts);
            chipTexts.add(span.text);
            position = s.getSpanEnd(span);
        }
        addWords(s.subSequence(position, s.length()).toString(), chipTexts);
        setText(chipTexts);
    }

    private void addWords(String text, List<String> out) {
        StringBuilder word = new StringBuilder();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (Character.isWhitespace(c) || terminators.contains(c)) {
                if (word.length() > 0) {
                    out.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
    }

    private static List<ChipSpan> chipSpans(final Spanned text) {
        List<ChipSpan> spans = new ArrayList<>();
        if (text == null) {
            return spans;
        }
        spans.addAll(Arrays.asList(text.getSpans(0, text.length(), ChipSpan.class)));
        Collections.sort(spans, new Comparator<ChipSpan>() {
            @Override
            public int compare(ChipSpan a, ChipSpan b) {
                return Integer.compare(text.getSpanStart(a), text.getSpanStart(b));
            }
        });
        return spans;
    }

    /** A chip: its text plus the background that marks it in the field. */
    private static final class ChipSpan extends BackgroundColorSpan implements Chip {
        final String text;

        ChipSpan(String text) {
            super(CHIP_COLOR);
            this.text = text;
        }

        @Override
        public CharSequence getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}

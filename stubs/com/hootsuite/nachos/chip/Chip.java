// Stand-in for Nachos (com.hootsuite.android:nachos): one chip of a NachoTextView.
package com.hootsuite.nachos.chip;

/** A finished token shown as a chip. toString() gives the chip's text. */
public interface Chip {

    CharSequence getText();
}

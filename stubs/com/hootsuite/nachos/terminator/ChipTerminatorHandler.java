// Stand-in for Nachos (com.hootsuite.android:nachos): what a chip terminator character does.
package com.hootsuite.nachos.terminator;

/** Behaviours for NachoTextView.addChipTerminator. */
public interface ChipTerminatorHandler {

    /** Typing the terminator turns all text that is not yet a chip into chips, one per word. */
    int BEHAVIOR_CHIPIFY_ALL = 0;
}

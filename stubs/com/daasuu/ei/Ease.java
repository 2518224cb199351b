// Stand-in for EasingInterpolator (com.daasuu:EasingInterpolator), needed at run time by ShineButton: easing curves.
package com.daasuu.ei;

/**
 * Easing curves (Robert Penner's equations). Only the one ShineButton uses is here.
 */
public enum Ease {
    /** Quartic ease-out: 1 - (1 - t)^4. */
    QUART_OUT
}

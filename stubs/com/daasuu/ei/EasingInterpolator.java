// Stand-in for EasingInterpolator (com.daasuu:EasingInterpolator), needed at run time by ShineButton: an Interpolator for an Ease curve.
package com.daasuu.ei;

import android.view.animation.Interpolator;

/**
 * Animation interpolator that follows one Ease curve.
 */
public class EasingInterpolator implements Interpolator {

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case QUART_OUT: {
                float inverse = 1f - input;
                return 1f - inverse * inverse * inverse * inverse;
            }
            default:
                return input;
        }
    }
}

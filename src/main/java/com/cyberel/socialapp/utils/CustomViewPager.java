/*
 * A ViewPager subclass adding no behaviour; both constructors pass straight to ViewPager, the
 * attribute one serving inflation from layout XML.
 */
package com.cyberel.socialapp.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager the attachment panel's layout names.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

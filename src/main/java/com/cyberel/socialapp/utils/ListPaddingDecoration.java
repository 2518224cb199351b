/*
 * Adds a gap of 10 dp below the first list item only. The dp value is converted to pixels once, at
 * construction, from the display metrics.
 */
package com.cyberel.socialapp.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ListPaddingDecoration extends RecyclerView.ItemDecoration {
    private static final int PADDING_IN_DIPS = 10;
    private final int mBottomPadding;

    public ListPaddingDecoration(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // At a density of 2.0 this gives 20.0, which is cast to 20 pixels; any fraction is
        // dropped.
        mBottomPadding = (int) TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        PADDING_IN_DIPS,
                        metrics
                );
    }

    @Override
    public void getItemOffsets(Rect outRect,
                               View view,
                               RecyclerView parent,
                               RecyclerView.State state) {
        // Views with no adapter position, such as ones being removed, get no offset.
        if (parent.getChildAdapterPosition(view) == RecyclerView.NO_POSITION) {
            return;
        }

        // only the first item gets extra space below it

        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.bottom = mBottomPadding;
        }
    }
}

package com.cyberel.socialapp.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Decoration that adds a large space below the last list item, so the end of the list can be
 * scrolled clear of a floating button or bottom bar. Other items get no offset.
 */
public class LargeBottomPaddingDecoration extends RecyclerView.ItemDecoration {
    private static final int PADDING_IN_DIPS = 88;
    private final int mBottomPadding;

    public LargeBottomPaddingDecoration(@NonNull Context context) {
        mBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                PADDING_IN_DIPS, context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position == state.getItemCount() - 1) {
            outRect.bottom = mBottomPadding;
        }
    }
}

package com.syrovio.color.paint.by.number.coloringbook.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves half the given space around every item of a grid, so neighbours are one space apart.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    public int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        // Integer division drops the odd pixel: a space of 9 gives 4 on each side, so neighbours
        // end up 8 apart. Outer edges also get half a space.
        int half = space / 2;
        outRect.set(half, half, half, half);
    }
}

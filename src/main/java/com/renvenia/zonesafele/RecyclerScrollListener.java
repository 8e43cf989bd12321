package com.renvenia.zonesafele;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;

/**
 * Follows the vertical scrolling of a list and reports how far the toolbar should be moved out of
 * sight: 0 shows it fully, the action bar height hides it. Scrolling down hides it, scrolling up
 * brings it back.
 */
public abstract class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    private final int mToolbarHeight;
    private int mToolbarOffset = 0;

    public RecyclerScrollListener(Context context) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        mToolbarHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int offset = Math.max(0, Math.min(mToolbarHeight, mToolbarOffset + dy));
        if (offset != mToolbarOffset) {
            mToolbarOffset = offset;
            onMoved(mToolbarOffset);
        }
    }

    /**
     * @param distance how far the toolbar is hidden, 0 to the action bar height
     */
    public abstract void onMoved(int distance);
}

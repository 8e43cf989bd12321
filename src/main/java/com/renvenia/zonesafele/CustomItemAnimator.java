/*
 * Makes RecyclerView item add, move and remove animations share one given duration, while change
 * animations run instantly.
 */
package com.renvenia.zonesafele;

import android.support.v7.widget.DefaultItemAnimator;

public class CustomItemAnimator extends DefaultItemAnimator {

    private static final long CHANGE_DURATION_MS = 0;

    public CustomItemAnimator(int durationMs) {
        setAddDuration(durationMs);
        setChangeDuration(CHANGE_DURATION_MS);
        setMoveDuration(durationMs);
        setRemoveDuration(durationMs);
    }
}

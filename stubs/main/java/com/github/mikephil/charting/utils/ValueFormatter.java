package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart 2.x's ValueFormatter (not the library itself): turns a chart value
 * into the text drawn for it.
 */
public interface ValueFormatter {
    String getFormattedValue(float value);
}

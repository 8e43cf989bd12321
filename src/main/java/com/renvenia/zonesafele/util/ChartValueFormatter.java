/*
 * Formats a chart value as a whole number by casting to int, which truncates toward zero: 3.9
 * gives "3" and -2.7 gives "-2".
 */
package com.renvenia.zonesafele.util;

import com.github.mikephil.charting.utils.ValueFormatter;

public class ChartValueFormatter implements ValueFormatter {
    @Override
    public String getFormattedValue(float value) {
        return String.valueOf((int) value);
    }
}

package com.renvenia.zonesafele.util;

import com.github.mikephil.charting.utils.ValueFormatter;

public class ChartValueFormatter implements ValueFormatter {
    @Override
    public String getFormattedValue(float value) {
        int val = (int)value;
        return String.valueOf(val);
    }
}

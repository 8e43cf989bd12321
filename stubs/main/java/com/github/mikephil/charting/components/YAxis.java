package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

/**
 * Stand-in for MPAndroidChart 2.x's YAxis (not the library itself): formats the axis labels.
 */
public class YAxis {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private ValueFormatter mValueFormatter;

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}

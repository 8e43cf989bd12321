/*
 * A fixed table of 24 opaque colours made with Color.rgb and read by position.
 */
package com.renvenia.zonesafele.util;

import android.graphics.Color;

/**
 * Colours for the chart data sets: one distinct colour for each event type (ids 0x00 to 0x17).
 */
public class ChartColors {
    /**
     * Index straight by event id: id 0x17 (23) is the last entry, and an id of 24 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ALL_COLORS = {
            Color.rgb(31, 119, 180),
            Color.rgb(255, 127, 14),
            Color.rgb(44, 160, 44),
            Color.rgb(214, 39, 40),
            Color.rgb(148, 103, 189),
            Color.rgb(140, 86, 75),
            Color.rgb(227, 119, 194),
            Color.rgb(127, 127, 127),
            Color.rgb(188, 189, 34),
            Color.rgb(23, 190, 207),
            Color.rgb(174, 199, 232),
            Color.rgb(255, 187, 120),
            Color.rgb(152, 223, 138),
            Color.rgb(255, 152, 150),
            Color.rgb(197, 176, 213),
            Color.rgb(196, 156, 148),
            Color.rgb(247, 182, 210),
            Color.rgb(199, 199, 199),
            Color.rgb(219, 219, 141),
            Color.rgb(158, 218, 229),
            Color.rgb(0, 0, 128),
            Color.rgb(128, 0, 0),
            Color.rgb(0, 100, 0),
            Color.rgb(255, 215, 0)
    };
}

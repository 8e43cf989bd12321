/*
 * Unlike the library's BarChart, which paints a highlighted bar in its data set's highlight
 * colour, this stub draws every bar alike and ignores mHighlighted.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart 2.x's BarChart (not the library itself): bars as rectangles, the
 * data sets side by side in each x slot, each value written above its bar.
 */
public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float barWidth = slotWidth() * 0.8f / mData.getDataSetCount();
        mPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            BarDataSet set = mData.getDataSetByIndex(d);
            for (int j = 0; j < shownCount(set); j++) {
                BarEntry e = set.getYVals().get(j);
                float left = mContent.left + slotWidth() * (e.getXIndex() + 0.1f) + barWidth * d;
                float top = yPos(e.getVal());
                mPaint.setColor(set.getColor(j));
                canvas.drawRect(left, top, left + barWidth, mContent.bottom, mPaint);
                canvas.drawText(format(mData.getValueFormatter(), e.getVal()), left + barWidth / 2f,
                        top - mTextPaint.descent(), mTextPaint);
            }
        }
    }
}

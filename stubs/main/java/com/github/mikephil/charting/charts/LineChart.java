package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Stand-in for MPAndroidChart 2.x's LineChart (not the library itself): each data set as a
 * polyline through the middle of its x slots, a dot and the value at each point.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (LineDataSet set : mData.getDataSets()) {
            Path path = new Path();
            for (int j = 0; j < shownCount(set); j++) {
                Entry e = set.getYVals().get(j);
                if (j == 0) {
                    path.moveTo(xCenter(e.getXIndex()), yPos(e.getVal()));
                } else {
                    path.lineTo(xCenter(e.getXIndex()), yPos(e.getVal()));
                }
            }
            mPaint.setColor(set.getColor());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (int j = 0; j < shownCount(set); j++) {
                Entry e = set.getYVals().get(j);
                float x = xCenter(e.getXIndex());
                float y = yPos(e.getVal());
                // Dots are a fixed 3 dp in the line colour, unlike the library, where the circle
                // size and colours are set per data set.
                canvas.drawCircle(x, y, 3f * density, mPaint);
                canvas.drawText(format(mData.getValueFormatter(), e.getVal()), x,
                        y - 4f * density, mTextPaint);
            }
        }
    }
}

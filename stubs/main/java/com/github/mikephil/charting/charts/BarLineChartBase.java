/*
 * Unlike the library's BarLineChartBase, this stub handles no touch, zoom or drag and draws no
 * grid lines. It labels each y axis only at 0 and at its top, and puts that top exactly at the
 * largest value with no space above it. It also writes every x label, even where labels overlap.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart 2.x's BarLineChartBase (not the library itself): a chart with a
 * y axis on both sides, from 0 to the largest value, and one x slot per x label.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    private YAxis mAxisLeft = new YAxis();
    private YAxis mAxisRight = new YAxis();
    private XAxis mXAxis = new XAxis();
    /** The plot area and the top of the y range, set before drawData. */
    protected RectF mContent;
    protected float mYMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        mYMax = mData.getYMax() > 0 ? mData.getYMax() : 1f;
        String leftMax = format(mAxisLeft.getValueFormatter(), mYMax);
        String rightMax = format(mAxisRight.getValueFormatter(), mYMax);
        float gap = mTextPaint.getTextSize() / 2f;
        boolean labelsAtBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        mContent = new RectF(area.left + mTextPaint.measureText(leftMax) + gap,
                area.top + (labelsAtBottom ? lineHeight() : lineHeight() * 2),
                area.right - mTextPaint.measureText(rightMax) - gap,
                area.bottom - (labelsAtBottom ? lineHeight() * 2 : lineHeight()));

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(mContent, mPaint);

        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(leftMax, mContent.left - gap / 2f, mContent.top, mTextPaint);
        canvas.drawText(format(mAxisLeft.getValueFormatter(), 0f), mContent.left - gap / 2f, mContent.bottom, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(rightMax, mContent.right + gap / 2f, mContent.top, mTextPaint);
        canvas.drawText(format(mAxisRight.getValueFormatter(), 0f), mContent.right + gap / 2f, mContent.bottom, mTextPaint);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float labelY = labelsAtBottom ? mContent.bottom + lineHeight() : mContent.top - mTextPaint.descent();
        List<String> xVals = mData.getXVals();
        for (int i = 0; i < xVals.size(); i++) {
            canvas.drawText(xVals.get(i), xCenter(i), labelY, mTextPaint);
        }

        drawData(canvas);
    }

    protected float slotWidth() {
        return mContent.width() / Math.max(mData.getXValCount(), 1);
    }

    protected float xCenter(int xIndex) {
        return mContent.left + slotWidth() * (xIndex + 0.5f);
    }

    /** Screen y of a value, scaled by the animation phase. */
    protected float yPos(float val) {
        return mContent.bottom - mContent.height() * val * mPhaseY / mYMax;
    }

    /** Entries of a set shown at the current animation phase. */
    protected int shownCount(DataSet<? extends Entry> set) {
        return (int) Math.ceil(set.getEntryCount() * mPhaseX);
    }

    /** Draws the data sets in mContent. */
    protected abstract void drawData(Canvas canvas);
}

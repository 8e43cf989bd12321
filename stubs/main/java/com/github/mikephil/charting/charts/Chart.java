/*
 * Unlike the library's Chart, this stub handles no touch, so a tap highlights nothing and the
 * selection listener is never called. The description is empty until set, where the library shows
 * a placeholder text by default. The legend has only two placements, centred or left below the
 * chart, and every other position falls back to the left.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 2.x's Chart (not the library itself): a view that keeps the data it
 * is given and draws it plainly, with a legend and a description below it, or a "no data" text.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    private static final String NO_DATA_TEXT = "No chart data available.";

    protected T mData;
    protected Highlight[] mHighlighted;
    protected OnChartValueSelectedListener mSelectionListener;
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    protected Paint mPaint;
    protected Paint mTextPaint;
    private Legend mLegend = new Legend();
    private String mDescription = "";

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(10f * getResources().getDisplayMetrics().density);
    }

    /** Keeps the data (also when empty) and clears the highlight. */
    public void setData(T data) {
        mData = data;
        mHighlighted = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String description) {
        mDescription = description == null ? "" : description;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** Highlights one value; an index out of range clears the highlight. Tells no listener. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        if (mData == null || xIndex < 0 || dataSetIndex < 0
                || xIndex >= mData.getXValCount() || dataSetIndex >= mData.getDataSetCount()) {
            mHighlighted = null;
        } else {
            mHighlighted = new Highlight[] {new Highlight(xIndex, dataSetIndex)};
        }
        invalidate();
    }

    /** The highlighted values, or null when nothing is highlighted. */
    public Highlight[] getHighlighted() {
        return mHighlighted;
    }

    /** Grows the entries along x and the values along y from nothing to full. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animatorX = ValueAnimator.ofFloat(0f, 1f);
        animatorX.setDuration(durationMillisX);
        animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        ValueAnimator animatorY = ValueAnimator.ofFloat(0f, 1f);
        animatorY.setDuration(durationMillisY);
        animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animatorX.start();
        animatorY.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getYValCount() == 0) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        RectF area = getContentArea();
        drawChart(canvas, area);
        if (mLegend.isEnabled()) {
            drawLegend(canvas, area.bottom + lineHeight());
        }
        if (mDescription.length() > 0) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, area.right, area.bottom - mTextPaint.descent(), mTextPaint);
        }
    }

    /** The view less its padding and the legend row. */
    protected RectF getContentArea() {
        float legendHeight = mLegend.isEnabled() ? lineHeight() * 1.5f : 0f;
        return new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom() - legendHeight);
    }

    protected float lineHeight() {
        return mTextPaint.getFontSpacing();
    }

    protected static String format(ValueFormatter formatter, float value) {
        // Without a formatter this prints String.valueOf, such as 12.0 for 12, whereas the library
        // falls back to a default formatter whose number of decimals is chosen from the data's
        // range.
        return formatter == null ? String.valueOf(value) : formatter.getFormattedValue(value);
    }

    /** Draws the data inside area. */
    protected abstract void drawChart(Canvas canvas, RectF area);

    /** One legend item per data set, in the set's first colour. */
    protected void fillLegend(List<String> labels, List<Integer> colors) {
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor());
        }
    }

    private void drawLegend(Canvas canvas, float baseline) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        fillLegend(labels, colors);
        float box = mTextPaint.getTextSize();
        float total = 0f;
        for (String label : labels) {
            total += box * 2.5f + mTextPaint.measureText(label);
        }
        float x = getPaddingLeft();
        if (getLegend().getPosition() == Legend.LegendPosition.BELOW_CHART_CENTER) {
            x = (getWidth() - total) / 2f;
        }
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(colors.get(i));
            canvas.drawRect(x, baseline - box, x + box, baseline, mPaint);
            x += box * 1.5f;
            canvas.drawText(labels.get(i), x, baseline, mTextPaint);
            x += mTextPaint.measureText(labels.get(i)) + box;
        }
    }
}

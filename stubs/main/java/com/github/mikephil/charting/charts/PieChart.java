package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

/**
 * Stand-in for MPAndroidChart 2.x's PieChart (not the library itself): slices as arcs clockwise
 * from the top, the highlighted slice pulled out, a hole with the centre text. A tap on a slice
 * highlights it and tells the listener; a tap outside the pie clears the highlight.
 */
public class PieChart extends Chart<PieData> {

    private static final float START_ANGLE = 270f;

    private String mCenterText;
    private boolean mDrawCenterText = true;
    private boolean mRotationEnabled = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterText(String text) {
        mCenterText = text;
        invalidate();
    }

    public String getCenterText() {
        return mCenterText;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    /** Kept only: this pie never rotates. */
    public void setRotationEnabled(boolean enabled) {
        // Ignored: this pie never rotates, unlike the library, where rotation is on by default and
        // a drag spins the pie.
        mRotationEnabled = enabled;
    }

    private float radius(RectF area) {
        return Math.min(area.width(), area.height()) / 2f * 0.9f;
    }

    private float total(PieDataSet set) {
        float total = 0f;
        for (Entry e : set.getYVals()) {
            total += e.getVal();
        }
        return total;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = mData.getDataSet();
        List<Entry> entries = set.getYVals();
        float radius = radius(area);
        float total = total(set);
        float angle = START_ANGLE;
        mPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int j = 0; j < entries.size(); j++) {
            Entry e = entries.get(j);
            float sweep = e.getVal() / total * 360f * mPhaseY;
            double middle = Math.toRadians(angle + sweep / 2f);
            float shift = isHighlighted(e) ? radius * 0.1f : 0f;
            float cx = area.centerX() + (float) Math.cos(middle) * shift;
            float cy = area.centerY() + (float) Math.sin(middle) * shift;
            mPaint.setColor(set.getColor(j));
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                    angle, sweep, true, mPaint);
            // Only the value is drawn in each slice; the library by default also draws the slice's
            // x label there.
            canvas.drawText(format(mData.getValueFormatter(), e.getVal()),
                    cx + (float) Math.cos(middle) * radius * 0.75f,
                    cy + (float) Math.sin(middle) * radius * 0.75f, mTextPaint);
            angle += sweep;
        }
        mPaint.setColor(Color.WHITE);
        // Only a solid hole at half the radius is drawn; the library by default also draws a
        // translucent ring around the hole.
        canvas.drawCircle(area.centerX(), area.centerY(), radius * 0.5f, mPaint);
        if (mDrawCenterText && mCenterText != null) {
            canvas.drawText(mCenterText, area.centerX(), area.centerY(), mTextPaint);
        }
    }

    private boolean isHighlighted(Entry e) {
        return mHighlighted != null && mHighlighted[0].getXIndex() == e.getXIndex();
    }

    /** One legend item per slice: its x label in its colour. */
    @Override
    protected void fillLegend(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSet();
        for (int j = 0; j < set.getEntryCount(); j++) {
            labels.add(mData.getXVals().get(set.getYVals().get(j).getXIndex()));
            colors.add(set.getColor(j));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Here any touch that ends, drags included, selects or clears a slice; the library does so
        // only on a tap.
        if (event.getAction() == MotionEvent.ACTION_UP && mData != null && mData.getYValCount() > 0) {
            selectAt(event.getX(), event.getY());
        }
        return true;
    }

    private void selectAt(float x, float y) {
        RectF area = getContentArea();
        float dx = x - area.centerX();
        float dy = y - area.centerY();
        if (Math.sqrt(dx * dx + dy * dy) > radius(area)) {
            mHighlighted = null;
            invalidate();
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
            return;
        }
        // Clockwise angle from the start of the first slice, in 0..360.
        float angle = ((float) Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE + 720f) % 360f;
        PieDataSet set = mData.getDataSet();
        float total = total(set);
        float end = 0f;
        for (Entry e : set.getYVals()) {
            end += e.getVal() / total * 360f;
            if (angle < end) {
                Highlight h = new Highlight(e.getXIndex(), 0);
                mHighlighted = new Highlight[] {h};
                invalidate();
                if (mSelectionListener != null) {
                    mSelectionListener.onValueSelected(e, 0, h);
                }
                return;
            }
        }
    }
}

/*
 * Draws a speed gauge sized to the smaller side of the view. onSpeedChanged, its
 * MonitorSpeedFragment.SpeedChangeListener method, clamps the value and invalidates the view.
 * onDraw draws the arc, a tick with a label every MAJOR_TICK, the speed with one decimal, and the
 * needle; it places all of them through speedToAngle. The paints are set up once, and onDraw only
 * changes stroke widths and text sizes, which scale with the radius.
 */
package com.renvenia.zonesafele;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Analog speed dial: a 270 degree scale from 0 to MAX_SPEED with a needle at the current speed
 * and the speed as text below the centre.
 */
public class Speedometer extends View implements MonitorSpeedFragment.SpeedChangeListener {
    private static final float MAX_SPEED = 100f;
    private static final float MAJOR_TICK = 10f;
    /**
     * Canvas angles run clockwise from 3 o'clock, so 135 is lower left and 135 + 270 = 405, which
     * is 45 and lower right; the open gap of the scale is at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mSpeed = 0f;

    public Speedometer(Context context) {
        this(context, null);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setColor(Color.DKGRAY);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mNeedlePaint.setColor(Color.RED);
        mNeedlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Moves the needle; speeds outside 0..MAX_SPEED stop at the ends of the scale.
     */
    @Override
    public void onSpeedChanged(float speed) {
        // For example, 120 is shown as 100 and -5 as 0.
        mSpeed = Math.max(0f, Math.min(MAX_SPEED, speed));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
        // A view that is not laid out yet has zero size, so drawing is skipped.
        if (radius <= 0) {
            return;
        }

        mScalePaint.setStrokeWidth(radius * 0.03f);
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(mOval, START_ANGLE, SWEEP_ANGLE, false, mScalePaint);

        // major ticks with their values
        mTextPaint.setTextSize(radius * 0.12f);
        // Steps of 10 are exact in float, so the loop reaches 100 and draws 11 ticks (0, 10 ...
        // 100).
        for (float value = 0; value <= MAX_SPEED; value += MAJOR_TICK) {
            double angle = Math.toRadians(speedToAngle(value));
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Each tick runs from the rim inwards to 88% of the radius; the labels sit further in,
            // at 72%.
            canvas.drawLine(cx + cos * radius, cy + sin * radius,
                    cx + cos * radius * 0.88f, cy + sin * radius * 0.88f, mScalePaint);
            // A third of the text size is added to y so the label's baseline falls roughly in the
            // middle of the text, and the label centres on its point.
            canvas.drawText(String.valueOf((int) value), cx + cos * radius * 0.72f,
                    cy + sin * radius * 0.72f + mTextPaint.getTextSize() / 3f, mTextPaint);
        }

        // the speed as text
        mTextPaint.setTextSize(radius * 0.2f);
        // The default locale is used, so the decimal separator follows the phone's language
        // settings.
        canvas.drawText(String.format(Locale.getDefault(), "%.1f", mSpeed), cx, cy + radius * 0.6f, mTextPaint);

        // the needle
        double angle = Math.toRadians(speedToAngle(mSpeed));
        mNeedlePaint.setStrokeWidth(radius * 0.04f);
        // The needle reaches 80% of the radius, so it stops short of the tick labels.
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius * 0.8f,
                cy + (float) Math.sin(angle) * radius * 0.8f, mNeedlePaint);
        canvas.drawCircle(cx, cy, radius * 0.06f, mNeedlePaint);
    }

    private float speedToAngle(float speed) {
        // Maps 0 to 135, 50 to 135 + 0.5 * 270 = 270 (straight up), and 100 to 405, the same as
        // 45.
        return START_ANGLE + speed / MAX_SPEED * SWEEP_ANGLE;
    }
}

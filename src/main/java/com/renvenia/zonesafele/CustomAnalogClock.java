/*
 * Draws an analog face sized to the smaller side of the view, with twelve hour marks and hour,
 * minute and second hands set from the time last passed to setTime. setTime stores the three
 * values and calls invalidate. onDraw turns them into clockwise angles from 12 o'clock, and
 * drawRadial turns each angle into line end points. The paints are set up once in the constructor;
 * onDraw only changes their stroke widths, which scale with the radius.
 */
package com.renvenia.zonesafele;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Analog clock face that shows a time given by setTime, not the phone's time.
 */
public class CustomAnalogClock extends View {
    private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSecondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These fields start at 0, so until setTime is called every hand points at 12.
     */
    private int mHour;
    private int mMinute;
    private int mSecond;

    public CustomAnalogClock(Context context) {
        this(context, null);
    }

    public CustomAnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomAnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setColor(Color.DKGRAY);
        mHandPaint.setColor(Color.DKGRAY);
        mHandPaint.setStrokeCap(Paint.Cap.ROUND);
        mSecondPaint.setColor(Color.RED);
        mSecondPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * @param hour 0..23
     * @param minute 0..59
     * @param second 0..59
     */
    public void setTime(int hour, int minute, int second) {
        // No range check is made here: onDraw reduces the hour mod 12, but a minute or second past
        // 59 simply gives an angle beyond a full turn.
        mHour = hour;
        mMinute = minute;
        mSecond = second;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Taking 90% of half the smaller side leaves a margin around the rim; for example, a
        // 400x300 view gives a radius of 135.
        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
        // A view that is not laid out yet has zero size, so drawing is skipped.
        if (radius <= 0) {
            return;
        }

        // face with a mark for each hour
        mFacePaint.setStrokeWidth(radius * 0.03f);
        canvas.drawCircle(cx, cy, radius, mFacePaint);
        for (int i = 0; i < 12; i++) {
            // Every third mark (12, 3, 6 and 9) starts at 82% of the radius instead of 90%, so it
            // is drawn longer.
            float inner = (i % 3 == 0) ? 0.82f : 0.9f;
            drawRadial(canvas, cx, cy, i * 30f, radius * inner, radius, mFacePaint);
        }

        // The hour hand moves on with the minutes: 14:30 gives (2 + 0.5) * 30 = 75 degrees,
        // halfway between the 2 and the 3.
        float hourAngle = ((mHour % 12) + mMinute / 60f) * 30f;
        float minuteAngle = (mMinute + mSecond / 60f) * 6f;
        // The second hand has no fractional part, so it jumps 6 degrees per second.
        float secondAngle = mSecond * 6f;

        mHandPaint.setStrokeWidth(radius * 0.06f);
        drawRadial(canvas, cx, cy, hourAngle, 0, radius * 0.5f, mHandPaint);
        mHandPaint.setStrokeWidth(radius * 0.04f);
        drawRadial(canvas, cx, cy, minuteAngle, 0, radius * 0.75f, mHandPaint);
        mSecondPaint.setStrokeWidth(radius * 0.015f);
        drawRadial(canvas, cx, cy, secondAngle, 0, radius * 0.85f, mSecondPaint);
        // The small red disc covers the point where the three hands meet.
        canvas.drawCircle(cx, cy, radius * 0.04f, mSecondPaint);
    }

    /**
     * Draws a line along a clockwise angle from 12 o'clock, between two distances from the centre.
     */
    private void drawRadial(Canvas canvas, float cx, float cy, float degrees, float from, float to, Paint paint) {
        double angle = Math.toRadians(degrees);
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        // Screen y grows downwards, so cos is subtracted from y: at 0 degrees the line points
        // straight up, and at 90 degrees sin is 1 and cos is 0, so it points right.
        canvas.drawLine(cx + sin * from, cy - cos * from, cx + sin * to, cy - cos * to, paint);
    }
}

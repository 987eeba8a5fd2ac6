/*
 * Draws a series of step counts as two stacks of 15 concentric smooth rings: the first pass in
 * full colour, the second with pseudo-random per-point scaling and colours faded toward white.
 * setData supplies the counts and their maximum, setHour picks two colours, and setTotalProgress
 * splits each ring into a first-colour part and a second-colour remainder. All drawing happens in
 * onDraw on the UI thread; the surface callbacks only log, and the surface is transparent and on
 * top so the rings overlay other views.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;

public class HaloProgressView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Twice the noise view's value, so control points reach further along the chords and curves
     * come out rounder.
     */
    private static final float GRAPH_SMOOTHNESS = 0.2F;
    private static final int GREEN = 0xFF21B14B;
    private static final int PURPLE = 0xFF81417C;
    private static final int RED = 0xFFA51731;
    private static final int YELLOW = 0xFFCDBD6B;
    /**
     * Green alternates with another colour; setHour picks neighbouring entries cyclically.
     */
    private static final int[] COLORS = new int[]{GREEN, PURPLE, GREEN, RED, GREEN, YELLOW};

    private int[] mStepCounts;
    private int mMaxStepCount;
    private int mMinStepCount;
    private int mRealStepCounts[];

    private float mCenterX;
    private float mCenterY;

    /**
     * Fixes each index's point within one ring; drawLines clears it after every ring because
     * offset changes.
     */
    private HashMap<Integer, PointF> mPointsCache = new HashMap<>();
    private float offset = 0f;
    private boolean randomize = false;

    private Paint mPaint = new Paint();

    private int mColor = GREEN;
    private int mColor2 = PURPLE;
    private float mRadius;
    private long mTotalProgress;

    public HaloProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    public HaloProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HaloProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setWillNotDraw(false);

        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Keeps the caller's array and takes its largest value as the scale for getPoint; a non-null
     * array needs at least one element since index 0 seeds the maximum.
     */
    public void setData(int[] stepCounts) {
        if (stepCounts != null) {
            mStepCounts = stepCounts;

            mMaxStepCount = mStepCounts[0];
            for (int stepCount : mStepCounts) {
                if (stepCount> mMaxStepCount) {
                    mMaxStepCount = stepCount;
                }
            }

            invalidate();

        }
    }

    /**
     * Hour 4 gives red then green; hour 7 wraps to index 0 and 7 % 6 = 1, giving green then
     * purple. No redraw is requested here.
     */
    public void setHour(int hour) {
        if (hour < 2) {
            mColor = COLORS[0];
            mColor2 = COLORS[1];

        } else {
            mColor = COLORS[si(COLORS, hour - 1)];
            mColor2 = COLORS[si(COLORS, hour)];
        }
    }

    /**
     * Number of leading points drawn in the first colour; it also sets the angular spacing in
     * getPoint.
     */
    public void setTotalProgress(long progress) {
        mTotalProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Runs once, on the first draw; a 600x900 view gives centre (300, 450) and radius 100.
        if (mCenterX == 0 && mCenterY == 0 && mRadius == 0) {
            float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float size = Math.min(contentHeight, contentWidth);
            mCenterX = contentWidth / 2 + getPaddingLeft();
            mCenterY = contentHeight / 2 + getPaddingTop();
            mRadius = size / 6;
        }

        if (mStepCounts != null) {
            drawLines(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("Halo", "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d("Halo", "surfaceDestroyed");
    }

    /**
     * Ring i uses offset 1 - sin(6i degrees), from 1 at i = 0 down to about 0.005 at i = 14, so
     * rings shrink toward the base radius.
     */
    private void drawLines(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        mPaint.setAntiAlias(true);
        // The first pass draws plain rings on every draw.
        randomize = false;
        Path[] pathes;
        for (int i = 0; i < 15; i++) {
            offset = 1 - (float) Math.sin(Math.toRadians(i * 6));
            mPaint.setColor(mColor);

            pathes = createHaloPathes();
            canvas.drawPath(pathes[0], mPaint);

            if (pathes.length == 2) {
                mPaint.setColor(mColor2);
                canvas.drawPath(pathes[1], mPaint);
            }

            mPointsCache.clear();
        }

        for (int i = 0; i < 15; i++) {
            offset = 1 - (float) Math.sin(Math.toRadians(i * 6));
            // The second pass fades the first colour by three quarters of the offset, so at offset
            // 1 each channel moves a quarter of the way to white.
            mPaint.setColor(offsetColor(mColor, offset / 4 * 3));
            randomize  = true;
            pathes = createHaloPathes();
            canvas.drawPath(pathes[0], mPaint);

            if (pathes.length == 2) {
                mPaint.setColor(offsetColor(mColor2, offset));
                canvas.drawPath(pathes[1], mPaint);
            }

            mPointsCache.clear();
        }

    }

    /**
     * Clamps instead of wrapping, so the ring stays open: the last point's segment ends at itself.
     */
    private int si(int index) { //safe index based of array count
        int newIndex = index;

        if (newIndex >= mStepCounts.length) {
            newIndex = mStepCounts.length - 1;

        } else if (newIndex < 0) {
            newIndex = 0;
        }

        return newIndex;
    }

    /**
     * Wraps to the given array's length: equal gives 0, larger gives the remainder, and -1 gives
     * the last index.
     */
    private int si(int[] stepCounts, int index) { //safe index based of array count
        int newIndex = index;

        if (newIndex == stepCounts.length) {
            newIndex = 0;

        } else if (newIndex > stepCounts.length) {
            newIndex %= stepCounts.length;

        } else if (newIndex == -1) {
            newIndex = stepCounts.length - 1;
        }

        return newIndex;
    }

    /**
     * Segments from points below mTotalProgress go into the first path; the point at
     * mTotalProgress starts the second path, which exists only when there are more counts than
     * progress.
     */
    private Path[] createHaloPathes() {
        Path p1 = new Path();
        Path p2 = null;
        if (mStepCounts.length > mTotalProgress) {
            p2 = new Path();
        }

        PointF p0 = getPoint(0);

        p1.moveTo(p0.x, p0.y);

        for (int i = 0; i < mStepCounts.length; i++) {
            PointF a = getPoint(i);

            PointF b = getPoint(si(i + 1));
            PointF c = getPoint(si(i - 1));
            PointF d = getPoint(si(i + 2));

            float dx = b.x - c.x;
            float dy = b.y - c.y;
            float dx2 = d.x - a.x;
            float dy2 = d.y - a.y;
            float x1 = a.x + (dx * GRAPH_SMOOTHNESS);
            float y1 = a.y + (dy * GRAPH_SMOOTHNESS);
            float x2 = b.x - (dx2 * GRAPH_SMOOTHNESS);
            float y2 = b.y - (dy2 * GRAPH_SMOOTHNESS);

            if (i < mTotalProgress) {
                p1.cubicTo(x1, y1, x2, y2, b.x, b.y);

            } else if (i == mTotalProgress) {
                p2.moveTo(a.x, a.y);

            } else {
                p2.cubicTo(x1, y1, x2, y2, b.x, b.y);
            }

        }

        return p2 != null ? new Path[]{p1, p2} : new Path[]{p1};
    }

    /**
     * Radius is mRadius * (1 + 1.5 * offset * scale + 0.5 * offset) with scale = count / max: at
     * offset 1 and mRadius 100, a maximal count gives 300 and a zero count gives 150. Angles step
     * by 360 / mTotalProgress degrees, not by the number of counts.
     */
    private PointF getPoint(int index) {
        PointF point;

        if (mPointsCache.containsKey(index)) {
            point = mPointsCache.get(index);

        } else {
            int range = mMaxStepCount - mMinStepCount;
            double angle = (double) 360 / mTotalProgress * index;

            double scale = (double) mStepCounts[index] / mMaxStepCount;

            if (randomize) {
                // pseudo-random fraction between 0 and 1 derived from the step count and offset
                double fraction = Math.PI * (mStepCounts[index] + 100 * offset);
                fraction = fraction - Math.floor(fraction);

                // With mMinStepCount at its default 0, counts above 70% of the maximum shrink by
                // up to 25%, those below 30% grow by up to 100%, and the rest vary by up to 25%
                // either way.
                if (mStepCounts[index] > (mMinStepCount + range * 0.7)) {
                    scale *= 1 - (fraction / 4);

                } else if (mStepCounts[index] < (mMinStepCount + range * 0.3)) {
                    scale *= (1 + fraction);

                } else {
                    scale *= (1 + (0.5 - fraction) / 2);
                }
            }


            scale *= 1.5;
            scale *= mRadius;
            scale *= offset;
            scale += mRadius;

            double valueRadius = scale + 0.5 * mRadius * offset;
            float x = (float) (Math.sin(Math.toRadians(angle)) * valueRadius);
            float y = (float) (Math.cos(Math.toRadians(angle)) * valueRadius);

            point = new PointF(mCenterX + x, mCenterY - y);
            mPointsCache.put(index, point);
        }

        return point;
    }

    /**
     * Pulls each channel toward 255 by 1 - offset; offset 1 keeps the colour and offset 0 gives
     * white.
     */
    private int offsetColor(int color, float offset) {
        int r, g, b, a;

        a = Color.alpha(color);
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);

        return Color.argb(a, offset(r, offset), offset(g, offset), offset(b, offset));
    }

    private int offset(int count, float offset) {
        return 255 - Math.round((255 - count) * offset);
    }

    /**
     * Scales alpha by 1 - offset, so offset 0.25 turns 255 into 191.
     */
    private int offsetAlpha(int color, float offset) {
        int r, g, b, a;

        a = Color.alpha(color);
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);

        return Color.argb(Math.round(a * (1 - offset)), r, g, b);
    }
}

/*
 * Draws a halo graph of step counts with a draggable dial and tappable hot spots. The first onDraw
 * fixes the centre and radius, traces thirty smoothed rings from the counts, captures the result
 * from the drawing cache into mBgGraph and asks for another pass. Later passes paint that bitmap,
 * then the dial dot, its arc and the spots. onTouchEvent drags the dial by changing mArrowAngle
 * and hit-tests spots against positions stored by the last draw, passing taps to the listener.
 * setData drops the cached halo so the next draw rebuilds it.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.mivilia.hgr.R;
import com.mivilia.hgr.domain.HotSpot;

import java.util.HashMap;
import java.util.Random;

public class HaloDataView extends SurfaceView {
    private static final float GRAPH_SMOOTHNESS = 0.2f;
    private static final int HEINEKEN_GREEN = 0xFF21B14B;
    private OnSpotClickListener mListener;
    private PointF[] mSpotPositions;
    private HotSpot[] mSpots;
    /**
     * Points of the ring being traced, keyed by count index, so one vertex keeps one position even
     * under random jitter; drawLines clears it after each ring.
     */
    private HashMap<Integer, PointF> mPointsCache = new HashMap<Integer, PointF>();
    /**
     * Ring scale, from 1 down to near 0, set by drawLines before each ring and read by getPoint.
     */
    private float offset = 0f;
    private boolean randomize = false;
    private Paint mPaint = new Paint();
    /**
     * Dial angle in degrees, measured clockwise from the top.
     */
    private float mArrowAngle = 0;
    private boolean mMovingArrow;
    /**
     * Box around the dial dot from the last draw, used by the touch test.
     */
    private RectF mArrowPosition;
    private int[] mStepCounts;
    private float mRadius;
    private float mCenterX;
    private float mCenterY;
    private int mMaxStepCount;
    private int mMinStepCount;
    private Bitmap mBgGraph;
    private Bitmap mSpotBitmap;

    public HaloDataView(Context context) {
        super(context);
        init(null, 0);
    }

    public HaloDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HaloDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setDrawingCacheEnabled(true);
        // onDraw reads its own drawing cache; hardware drawing would rebuild it by calling onDraw.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // SurfaceView skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        mSpotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hotspot_active);
    }

    public void setData(int[] data) {
        mStepCounts = data;
        // New counts need a new halo: the cached drawing and extremes go.
        mBgGraph = null;
        mMaxStepCount = 0;
        mMinStepCount = 0;
        invalidate();
    }

    public void setHotSpots(HotSpot[] spots) {
        mSpots = spots;
        // The slots stay null until drawRollingArrow fills them, so spot taps can match only after
        // a draw.
        mSpotPositions = new PointF[spots.length];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Geometry is fixed on the first draw while all three values are still zero, so later size
        // changes do not move it. The radius is a sixth of the shorter side: a 600 by 900 view
        // with no padding gets centre (300, 450) and radius 100, and an unjittered full-count
        // point on the outer ring lands 300 px out, at the edge.
        if (mCenterX == 0 && mCenterY == 0 && mRadius == 0) {
            float height = getHeight() - getPaddingTop() - getPaddingBottom();
            float width = getWidth() - getPaddingLeft() - getPaddingRight();

            float diameter = Math.min(height, width);

            mCenterX = width / 2 + getPaddingLeft();
            mCenterY = height / 2 + getPaddingTop();
            mRadius = diameter / 6;
        }

        if (mBgGraph == null || mBgGraph.isRecycled()) {
            // With no step counts there is no halo to draw.
            if (mStepCounts != null) {
                drawLines(canvas);
            }
            // The cache now holds the halo alone; another pass is requested because this one drew
            // no dial or spots.
            mBgGraph = getDrawingCache();

            invalidate();
        } else {
            canvas.drawBitmap(mBgGraph, 0, 0, mPaint);
            drawRollingArrow(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A 60 px square around the finger is tested, so a tap need not land exactly on
                // the dot or a spot.
                RectF touchPoint = new RectF(x - 30, y - 30, x + 30, y + 30);

                if (RectF.intersects(mArrowPosition, touchPoint)) {
                    mMovingArrow = true;
                    return true;
                }
                else {
                    // Spots are tested as squares reaching half the bitmap height from the centres
                    // stored by the last draw; the first match wins.
                    int r = mSpotBitmap.getHeight()/2;

                    if (mSpots != null && mSpots.length > 0) {
                        for (int i = 0; i < mSpotPositions.length; i++) {
                            PointF point = mSpotPositions[i];

                            RectF dotRect = new RectF(
                                    point.x - r,
                                    point.y - r,
                                    point.x + r,
                                    point.y + r
                            );

                            if (RectF.intersects(dotRect, touchPoint)) {
                                mListener.onSpotClick(mSpots, i);
                                return true;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mMovingArrow = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMovingArrow) {
                    // atan2 measures from the positive x axis and turns clockwise on screen
                    // because y grows downward; adding a quarter turn puts zero at the top,
                    // matching drawRollingArrow. That gives -90 to 270 degrees, and non-positive
                    // values gain a full turn: a touch straight left gives 270, and one straight
                    // above gives 360, a full arc.
                    double r = Math.atan2(y - mCenterY, x - mCenterX) + Math.PI /2;

                    if (!(r > 0)) {
                        r += 2 * Math.PI;
                    }

                    mArrowAngle = (float)(180*r/Math.PI);

                    invalidate();
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    private void drawRollingArrow(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(HEINEKEN_GREEN);
        mPaint.setAntiAlias(true);

        // The dial runs on a circle of two thirds of the radius; sin gives the x offset and cos
        // the upward offset, which is subtracted because screen y grows downward.
        float tempRadius = mRadius / 3 * 2;

        float dx = (float) (Math.sin(Math.toRadians(mArrowAngle)) * tempRadius);
        float dy = (float) (Math.cos(Math.toRadians(mArrowAngle)) * tempRadius);

        canvas.drawCircle(mCenterX + dx, mCenterY - dy, mRadius / 20, mPaint);

        // Stores the dot's bounding box, reaching r/20 on each side, for the next ACTION_DOWN
        // test.
        mArrowPosition = new RectF(mCenterX + dx - (mRadius / 20),
                mCenterY - dy - (mRadius / 20),
                mCenterX + dx + (mRadius / 20),
                mCenterY - dy + (mRadius / 20));

        // Draw Circle Arc
        mPaint.setStrokeWidth(3f);
        mPaint.setStyle(Paint.Style.STROKE);

        RectF rect = new RectF(mCenterX - tempRadius, mCenterY - tempRadius,
                mCenterX + tempRadius, mCenterY + tempRadius);

        // Canvas angles start at 3 o'clock, so -90 starts the arc at the top, and it sweeps
        // mArrowAngle degrees clockwise to meet the dot.
        canvas.drawArc(rect, -90, mArrowAngle, false, mPaint);

        // Draw Hot Spot Points
        if (mSpots != null && mSpots.length > 0) {
            for (int i = 0; i < mSpots.length; i++) {
                // The spot position is scaled by 360, so 0.25 maps to 90 degrees, straight right
                // of the centre.
                float angle = mSpots[i].position * 360;
                float offset = 0.4f;

                // Spots within 30 degrees of the dot are drawn fully opaque and the rest at 60%
                // alpha. The other tests cover the wrap: a spot at 10 with the dot at 350 gives
                // 20, and so does a spot at 350 with the dot at 10.
                if (Math.abs(angle - mArrowAngle) <= 30 ||
                        Math.abs(angle - mArrowAngle + 360) <= 30 ||
                        Math.abs(angle - mArrowAngle - 360) <= 30) {
                    offset = 0;
                }

                mPaint.setColor(offsetAlpha(HEINEKEN_GREEN, offset));

                // Spot distance grows with the angle inside each quarter turn: r at 0, 90, 180 and
                // 270 degrees, 2r at 45, and just under 3r at the end of each quarter.
                float dotRadius = mRadius + (mRadius * (angle % 90) / 45);

                dx = (float) (Math.sin(Math.toRadians(angle)) * dotRadius);
                dy = (float) (Math.cos(Math.toRadians(angle)) * dotRadius);

                // Stored for the tap test in onTouchEvent.
                mSpotPositions[i] = new PointF(mCenterX + dx, mCenterY - dy);

                // The paint's alpha set above is what dims the bitmap.
                canvas.drawBitmap(mSpotBitmap,
                        mCenterX + dx - (mSpotBitmap.getWidth() / 2),
                        mCenterY - dy - (mSpotBitmap.getHeight() / 2),
                        mPaint);
            }
        }

        // Leaves the shared paint at full-opacity green after the per-spot alpha changes.
        mPaint.setColor(HEINEKEN_GREEN);
    }

    private void drawLines(Canvas canvas) {
        // Draw the background halo pattern
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2f);
        mPaint.setAntiAlias(true);
        // The first rings are plain; only the second set is jittered.
        randomize = false;
        // Thirty rings, with offset = 1 - sin(3i degrees) falling from 1 at i = 0 to about 0.001
        // at i = 29, so the rings shrink from the outermost toward the base circle.
        for (int i = 0; i < 360/12; i++) {
            offset = 1 - (float)Math.sin(Math.toRadians(i * 3));
            mPaint.setColor(HEINEKEN_GREEN);
            Path path = createHaloPath();
            canvas.drawPath(path, mPaint);
            // Clearing the cache makes the next ring recompute its points with the new offset.
            mPointsCache.clear();
        }
        for (int i = 0; i < 360/12; i++) {
            offset = 1 - (float)Math.sin(Math.toRadians(i * 3));
            // The jittered set fades toward white as its offset falls, so inner rings are nearly
            // white.
            mPaint.setColor(offsetColor(HEINEKEN_GREEN, offset / 4 * 3));
            randomize = true;
            Path path = createHaloPath();
            canvas.drawPath(path, mPaint);
            mPointsCache.clear();
        }
    }

    private int getMaxStepCount() {
        // Zero marks the cached maximum as unset, so the reset in setData forces a rescan; a true
        // maximum of 0 is rescanned on every call.
        if (mMaxStepCount != 0)
            return mMaxStepCount;

        mMaxStepCount = mStepCounts[0];

        for (int stepCount : mStepCounts) {
            if (stepCount > mMaxStepCount)
                mMaxStepCount = stepCount;
        }
        return mMaxStepCount;
    }

    private int getMinStepCount() {
        if (mMinStepCount != 0)
            return mMinStepCount;

        // Same caching as the maximum, with zero meaning unset.
        mMinStepCount = mStepCounts[0];

        for (int stepCount : mStepCounts) {
            if (stepCount < mMinStepCount)
                mMinStepCount = stepCount;
        }
        return mMinStepCount;
    }

    private int wrapIndex(int i) {
        // Maps neighbours that run past either end back onto the ring: with 5 counts, 5 becomes 0,
        // 6 becomes 1 and -1 becomes 4, and with one count 1, 2 and -1 all become 0. Other values
        // pass through unchanged, and createHaloPath asks for nothing outside these cases.
        if (i == mStepCounts.length) {
            i = 0;
        } else if (i == mStepCounts.length + 1) {
            if (mStepCounts.length == 1)
                i = 0;
            else
                i = 1;
        } else if(i == -1) {
            i = mStepCounts.length - 1;
        }

        return i;
    }

    private Path createHaloPath() {
        Path path = new Path();

        // Each step draws a cubic from point i to the next. Its handles run parallel to the line
        // from the previous to the next point and to the line from this point to the one after,
        // scaled by 0.2, so adjoining curves share a tangent. The last step ends at point 0,
        // closing the loop.
        PointF startPoint = getPoint(0);
        path.moveTo(startPoint.x, startPoint.y);

        for (int i = 0; i < mStepCounts.length; i++) {
            PointF thisPoint  = getPoint(i);
            PointF nextPoint  = getPoint(wrapIndex(i + 1));
            PointF prevPoint  = getPoint(wrapIndex(i - 1));
            PointF after      = getPoint(wrapIndex(i + 2));

            float firstDiffX  = (nextPoint.x - prevPoint.x);
            float firstDiffY  = (nextPoint.y - prevPoint.y);
            float secondDiffX = (after.x - thisPoint.x);
            float secondDiffY = (after.y - thisPoint.y);

            float control1x = thisPoint.x + GRAPH_SMOOTHNESS * firstDiffX;
            float control1y = thisPoint.y + GRAPH_SMOOTHNESS * firstDiffY;

            float control2x = nextPoint.x - GRAPH_SMOOTHNESS * secondDiffX;
            float control2y = nextPoint.y - GRAPH_SMOOTHNESS * secondDiffY;

            path.cubicTo(control1x, control1y, control2x, control2y, nextPoint.x, nextPoint.y);
        }
        return path;
    }

    /**
     * Returns a position (as PointF) on the halo view.
     */
    private PointF getPoint(int i) {
        PointF point;

        if (mPointsCache.containsKey(i)) {
            point = mPointsCache.get(i);
        } else {
            // Distance from the centre is the base radius, plus half a radius times the offset,
            // plus the count's share of the maximum times 1.5 radii and the offset. With radius
            // 100, offset 1 and a count at the maximum, that is 100 + 50 + 150 = 300; on the
            // innermost rings every count lands near 100.
            int max = getMaxStepCount();
            // A zero maximum is replaced by 10, so all-zero counts give distance 0 instead of
            // dividing by zero.
            if (max == 0)
                max = 10;
            int min = getMinStepCount();
            int range = max - min;
            double angle = (360.0/mStepCounts.length) * i;
            double distance = (double)mStepCounts[i] / max  * 1.5 * mRadius * offset;
            // Jitter is drawn fresh for each point: counts in the top quarter of the range shrink
            // by up to 25%, those in the bottom quarter grow by up to 100%, and the rest move by
            // up to 25% either way.
            if (randomize) {
                if (mStepCounts[i] > getMinStepCount() + 0.75 * range) {
                    distance *= 1 - (new Random().nextDouble()/4);
                }
                else if (mStepCounts[i] < getMinStepCount() + 0.25 * range) {
                    distance *= 1 + (new Random().nextDouble());
                }
                else {
                    distance *= 1 + (0.5 - new Random().nextDouble())/2;
                }
            }
            distance += mRadius;
            distance += (mRadius * 0.5) * offset;

            // Counts are spread evenly and measured clockwise from the top: with 4 counts, index 1
            // sits at 90 degrees, straight right of the centre.
            float dx = (float)(Math.sin(Math.toRadians(angle)) * distance);
            float dy = (float)(Math.cos(Math.toRadians(angle)) * distance);

            point = new PointF(mCenterX + dx, mCenterY - dy);
            mPointsCache.put(i, point);
        }
        return point;
    }

    /**
     * Blends each colour channel toward white, keeping alpha: factor 1 keeps the colour, 0 gives
     * white, and a channel of 55 with factor 0.75 becomes 255 - round(200 * 0.75) = 105.
     */
    private int offsetColor(int color, float offset) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(alpha, offset(red, offset), offset(green, offset), offset(blue, offset));
    }

    private int offset(int color, float offset) {
        return 255 - Math.round((255 - color) * offset);
    }

    /**
     * Scales alpha by 1 - offset but never below 0.6, so offset 0.4 gives 60% and offset 0 keeps
     * full alpha.
     */
    private int offsetAlpha(int color, float offset) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        float off = 1 - offset;

        if (off < 0.6f)
            off = 0.6f;

        return Color.argb(Math.round(alpha * off), red, green, blue);
    }

    public void setOnSpotClickListener(OnSpotClickListener listener) {
        mListener = listener;
    }

    /**
     * Returns the captured halo; this is null before the first draw and after setData until the
     * next draw.
     */
    public Bitmap getImage() {
        return mBgGraph;
    }

    public interface OnSpotClickListener {
        void onSpotClick(HotSpot[] spots, int index);
    }
}

/*
 * Draws three noisy rings around the centre of a SurfaceView, driven by three-axis readings passed
 * to feed. feed hands each reading to a DrawingThread, which turns it into an energy value. A 40
 * ms timer in that thread turns energy into a score and level, then posts a runnable to the UI
 * thread that rebuilds the ring paths and invalidates the view. onDraw draws those paths plus
 * fading snapshots taken by the timer from level 2 up. score, level, stage4Sustain, mMaxGravity
 * and mPaths are shared across threads without locking; only the fade-out list is synchronized.
 */
package com.mivilia.hgr.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class HaloNoiseView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Fraction of the neighbouring-point span used to place Bezier control points in
     * createHaloPath; 0 would give straight segments between points.
     */
    private static final float GRAPH_SMOOTHNESS = 0.1F;
    private static final int HEINEKEN_GREEN = 0xFF21B14B;

    /**
     * Three ring paths replaced by calculateRunnable on every timer tick and read by onDraw; null
     * until the first rebuild.
     */
    private Path[] mPaths;
    private Paint mPaint;
    /**
     * Centre and radius stay 0 until the first onDraw computes them, so rings built before then
     * collapse towards the canvas origin.
     */
    private float mRadius;
    private float mCenterX;
    private float mCenterY;

    private DrawingThread mThread;

    //////////////// RANDOM NOISE VARIABLES  /////////////////
    private float mMaxGravity = 10F; //noise limit
    /**
     * Ranges from 0 to 45: a loud evaluation adds 1 and every fifth evaluation takes 1 away;
     * levels change at 10, 20 and 30.
     */
    private int score;
    private int level;
    /**
     * Set to 5 when the level falls from 3 to 2 and lowered once per score decay, so the rings
     * stay white for about five more decays.
     */
    private int stage4Sustain;

    /**
     * The timer thread adds snapshots while onDraw iterates and removes them; iterating a
     * synchronized list still needs the explicit lock used at both sites.
     */
    private List<FadeOutPaths> mFadeOutPaths = Collections.synchronizedList(new ArrayList<FadeOutPaths>());

    /**
     * Snapshot of a ring array; onDraw lowers opacity by 0.04 per draw and drops it once at or
     * below 0.04, so a snapshot starting at 1 is drawn about 23 times.
     */
    private class FadeOutPaths {
        public Path[] paths;
        public float opacity;
        public FadeOutPaths(Path[] paths, float opacity) {
            this.paths = paths;
            this.opacity = opacity;
        }
    }

    public HaloNoiseView(Context context) {
        super(context);
        init(null, 0);
    }

    public HaloNoiseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HaloNoiseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * setWillNotDraw(false) is needed because SurfaceView otherwise skips onDraw, which does all
     * the drawing here; the callback makes surfaceCreated start the thread.
     */
    private void init(AttributeSet attrs, int defStyle) {
        setWillNotDraw(false);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(HEINEKEN_GREEN);
        mPaint.setStrokeWidth(2);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(30F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Runs once, on the first draw; for a 600x900 view with no padding this gives size 600,
        // centre (300, 450) and radius 100.
        if (mCenterX == 0 && mCenterY == 0 && mRadius == 0) {
            float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float size = Math.min(contentHeight, contentWidth);
            mCenterX = contentWidth / 2 + getPaddingLeft();
            mCenterY = contentHeight / 2 + getPaddingTop();
            mRadius = size / 6;
        }

        // The rings turn white at level 3 and stay white while the post-level-3 sustain lasts.
        if (level > 2 || stage4Sustain > 0) {
            mPaint.setColor(Color.WHITE);

        } else {
            mPaint.setColor(HEINEKEN_GREEN);
        }

        if (mPaths != null) {
            for (int i = 0; i < mPaths.length; i++) {
                if (mPaths[i] != null) {
                    canvas.drawPath(mPaths[i], mPaint);
                }
            }
        }

        //FADEOUT
        if (mFadeOutPaths.size() > 0) {
            synchronized (mFadeOutPaths) {
                Iterator<FadeOutPaths> iter = mFadeOutPaths.iterator();
                while (iter.hasNext()) {
                    FadeOutPaths paths = iter.next();
                    paths.opacity -= 0.04;
                    if (paths.opacity <= 0.04) {
                        iter.remove();
                        continue;
                    }
                    if (level > 2 || stage4Sustain > 0) {
                        // setAlpha scales the colour's alpha by the opacity, so 0.5 turns alpha
                        // 255 into 128.
                        mPaint.setColor(setAlpha(Color.WHITE, paths.opacity));

                    } else {
                        mPaint.setColor(setAlpha(HEINEKEN_GREEN, paths.opacity));
                    }
                    for (int i = 0; i < paths.paths.length; i++) {
                        if (paths.paths[i] != null) {
                            canvas.drawPath(paths.paths[i], mPaint);
                        }
                    }

                }

            }

        }
    }

    /**
     * Sets the level a summed energy buffer must beat to raise the score, and the divisor for
     * spike height; feed later raises it to any deviation above it up to 40.
     */
    public void setMaxGravity(float max) {
        this.mMaxGravity = max;
    }

    /**
     * Expects at least three values (x, y, z); readings are dropped while no thread is running.
     */
    public void feed(float[] values) {
        if(mThread != null) {
            mThread.feed(values);
        }
    }

    /**
     * run only schedules a Timer and returns, so the work runs on the Timer's thread and the UI
     * thread, not on this thread.
     */
    public class DrawingThread extends Thread {
        /**
         * Number of recent deviations whose mean feed subtracts to get energy.
         */
        private final int BUFFER_SIZE = 8;

        HaloNoiseView mView;
        SurfaceHolder mHolder;
        Context mContext;

        /**
         * The 120 values of the ring being built; calculateRunnable sets it before each
         * createHaloPath call, and si(int) and getPoint read it.
         */
        private float[] mDrawingValues;

        /**
         * Keeps each index's point fixed within one ring, since createHaloPath reads each point up
         * to four times and getPoint adds random jitter; cleared after every ring.
         */
        private HashMap<Integer, PointF> mPointsCache = new HashMap<>();

        private float[][] pathValues = new float[3][];
        /**
         * Base radius multiplier for the ring being built, chosen per ring and level in
         * calculateRunnable.
         */
        private float offset = 0f;

        private Timer timer = new Timer();
        /**
         * Collects one energy sample per tick until it holds five.
         */
        private ArrayList<Float> energyBuffer = new ArrayList<>();
        private float energy;
        private int count = 0;
        private int numPeak;
        private LinkedList<Double> gravityBuffer = new LinkedList<>();
        private float avgGravity;

        public DrawingThread(SurfaceHolder holder, Context context, HaloNoiseView view) {
            mHolder = holder;
            mContext = context;
            mView = view;
        }

        @Override
        public void run() {
            // Every tick, evaluating or not, posts calculateRunnable to the UI thread, which needs
            // the context to be an Activity for the cast.
            super.run();

            //// NOISE VARIABLES ////
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Five ticks add samples and the sixth evaluates and resets, so evaluations
                    // come every 240 ms and score decay every 1.2 s.
                    if (energyBuffer.size() == 5) {
                        count++;

                        if (count == 5) {
                            if (score > 0) {
                                score--;
                            }

                            if (stage4Sustain > 0) {
                                stage4Sustain--;
                            }

                            count = 0;
                        }

                        float sum = 0;
                        for (float value : energyBuffer) {
                            sum += value;
                        }

                        // Both sides divide by the same size, so this tests sum > mMaxGravity:
                        // energies 3, 2, 4, 1, 2 sum to 12 and beat a limit of 10.
                        if (sum / energyBuffer.size() > mMaxGravity / energyBuffer.size() && score < 45) {
                            score++;
                        }

                        // At most one level up per evaluation; the checks below can then move it
                        // down in the same pass.
                        if (score >= 10 && level == 0) {
                            level = 1;

                        } else if (score >= 20 && level == 1) {
                            level = 2;

                        } else if (score >= 30 && level == 2) {
                            level = 3;
                        }

                        if (score < 30 && level == 3) {
                            stage4Sustain = 5;
                            level = 2;

                        } else if (score < 20 && level == 2) {
                            level = 1;

                        } else if (score < 10 && level == 1) {
                            level = 0;
                        }

                        energyBuffer = new ArrayList<>();

                        // From level 2 up each evaluation stores a snapshot; with five or more
                        // stored, a random index below size - 1 is removed first, so the newest is
                        // never dropped.
                        if (level >= 2) { // fadeout if stage 3+
                            synchronized (mFadeOutPaths){
                                if (mFadeOutPaths.size() >= 5) {
                                    mFadeOutPaths.remove(new Random().nextInt(mFadeOutPaths.size()-1));
                                }

                                // The clone copies only the array, but each tick builds new Path
                                // objects, so the snapshot stays unchanged.
                                mFadeOutPaths.add(new FadeOutPaths(mPaths.clone(), 1));
                            }
                        }

                    } else {
                        energyBuffer.add(energy);
                    }

                    ((Activity)mContext).runOnUiThread(calculateRunnable);
                }
            }, 0, 40);
        }

        /**
         * Cancelling the timer is what stops the work, since run has already returned.
         */
        @Override
        public void interrupt() {
            timer.cancel();
            timer.purge();
            super.interrupt();
        }

        /**
         * Energy is this reading's gravity deviation minus the mean of up to eight earlier
         * deviations: with axes (0, 0, 12) the deviation is about 2.19, and with an earlier mean
         * of 1.0 energy is 1.19 and numPeak is 1 * 5 + 5 = 10.
         */
        public void feed(float[] values) {
            avgGravity = 0;

            for (double value : gravityBuffer) {
                avgGravity += value;
            }

            // No earlier deviations on the first reading: the mean stays 0.
            if (gravityBuffer.size() > 0) {
                avgGravity /= gravityBuffer.size();
            }
            // Magnitude minus standard gravity, taken before the buffer update so the mean above
            // excludes this reading.
            double xyz = Math.abs(Math.sqrt((values[0] * values[0]) + (values[1] * values[1]) + (values[2] * values[2])) - SensorManager.GRAVITY_EARTH);

            // Keeps a sliding window of eight, dropping the oldest deviation.
            if (gravityBuffer.size() == BUFFER_SIZE) {
                gravityBuffer.remove();
            }

            gravityBuffer.add(xyz);

            if (xyz > mMaxGravity && xyz <= 40) {
                mMaxGravity = (float) xyz;
            }
            energy = (float) Math.abs(xyz - avgGravity);
            numPeak = (int) (energy) * 5 + 5; // min 5
        }

        /**
         * Runs on the UI thread: builds three arrays of 120 values with numPeak random spikes
         * each, picks a radius offset per ring from the level, builds the paths, then triggers a
         * redraw.
         */
        private Runnable calculateRunnable = new Runnable() {
            @Override
            public void run() {
                for (int j = 0; j < 3; j++) {
                    float[] values = new float[120];
                    for (int i = 0; i < numPeak; i++) {
                        int randInt = new Random().nextInt(120);
                        // atan keeps spikes below about 39 (25 * pi / 2); energy 1 gives atan
                        // 0.785 and spikes up to about 19.6.
                        float val = energy == 0 ? (float) (Math.random() * 25) : (float) (Math.atan(energy) * Math.random() * 25);
                        values[randInt] = val;

                        // si wraps index -1 and 120 so a spike at either end spills onto the
                        // opposite end of the ring.
                        values[si(values, randInt - 1)] = val * 0.2f;
                        values[si(values, randInt + 1)] = val * 0.2f;
                    }

                    for (int i = 0; i < 120; i++) {
                        // Slots untouched by spikes get low noise of 0 to 2, keeping the ring
                        // ragged.
                        if (values[i] == 0) {
                            values[i] = (float) (Math.random()) * 2;
                        }
                    }

                    pathValues[j] = values.clone();
                }

                mPaths = new Path[3];
                for (int i = 0; i < 3; i++) {
                    // Ring i gets offset 1 + i/2 * k: level 0 with score 5 gives k 0.6 (ring 2 at
                    // 1.6), level 1 gives 1, level 2 with score 25 gives 1.25, level 3 gives 1.5.
                    if (level == 0) {
                        offset = 1 + (((float) i / 2) * ((float) (score + 1) / 10));

                    } else if (level == 1) { //level 2 (but lvl 1 in array coz of 0 start
                        offset = 1 + ((float) i / 2);

                    } else if (level == 2) {
                        offset = 1 + (((float) i / 2) * (1 + ((float) (score - 20) / 20)));

                    } else if (level == 3) {
                        offset = 1 + (((float) i / 2) * 1.5F);
                    }

                    mDrawingValues = pathValues[i];
                    mPaths[i] = createHaloPath();
                }

                // The locked canvas is posted without drawing on it; the rings reach the screen
                // through onDraw after invalidate.
                if (mHolder != null) {
                    Canvas c = mHolder.lockCanvas();
                    if (c != null) {
                        synchronized (mHolder) {
                            mView.invalidate();
                        }

                        mHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        };



        /**
         * Wraps only -1, length and length + 1, which covers the i - 1 to i + 2 range
         * createHaloPath asks for; other values pass through.
         */
        private int si(int index) { //safe index based of array
            int newIndex = index;

            if (newIndex == mDrawingValues.length) {
                newIndex = 0;

            } else if (newIndex == mDrawingValues.length + 1) {
                newIndex = 1;

            } else if (newIndex == -1) {
                newIndex = mDrawingValues.length - 1;
            }

            return newIndex;
        }

        /**
         * Same wrapping as si(int) but against the given array, used while mDrawingValues is not
         * yet set.
         */
        private int si(float[] values, int index) {
            int newIndex = index;

            if (newIndex == values.length) {
                newIndex = 0;

            } else if (newIndex == values.length + 1) {
                newIndex = 1;

            } else if (newIndex == -1) {
                newIndex = values.length - 1;
            }

            return newIndex;

        }

        /**
         * For each point a cubic runs to the next point, with control points taken along the
         * chords between neighbours; the last segment wraps to point 0, closing the ring.
         */
        private Path createHaloPath() {
            PointF p0 = getPoint(0);
            Path path = new Path();
            path.moveTo(p0.x, p0.y);

            for (int i = 0; i < mDrawingValues.length; i++) {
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

                path.cubicTo(x1, y1, x2, y2, b.x, b.y);
            }
            mPointsCache.clear();
            return path;
        }

        /**
         * Points sit 3 degrees apart for 120 values with up to 1.5 degrees of jitter; radius is
         * (offset + value / (2 * mMaxGravity)) * mRadius, so value 10, limit 10, offset 1.5 and
         * mRadius 100 give 200. Angle 0 is at the top and angles grow clockwise.
         */
        private PointF getPoint(int index) {
            PointF point;

            if (mPointsCache.containsKey(index)) {
                point = mPointsCache.get(index);

            } else {
                double angle = (double) 360 / mDrawingValues.length * index;
                // Add some randomness
                angle += (new Random().nextDouble() - 0.5) * ((double) 360 / mDrawingValues.length);

                double scale = (mDrawingValues[index] / (mMaxGravity * 2));

                double valueRadius = (offset + scale) * mRadius;

                float x = (float) (Math.sin(Math.toRadians(angle)) * valueRadius);
                float y = (float) (Math.cos(Math.toRadians(angle)) * valueRadius);

                point = new PointF(mCenterX + x, mCenterY - y);
                mPointsCache.put(index, point);
            }

            return point;
        }

    }

    /**
     * Pulls each channel toward 255 by 1 - offset: channel 33 with offset 0.5 becomes 255 -
     * round(222 * 0.5) = 144, and offset 1 leaves the colour unchanged.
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
     * Scales only the alpha channel by the given factor.
     */
    private int setAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * alpha);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a, r, g, b);

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("Halo", "surfaceCreated");

        // A new thread is made for each created surface and stopped when that surface is
        // destroyed.
        mThread = new DrawingThread(surfaceHolder, getContext(), this);
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if(mThread != null) {
            mThread.interrupt();
            // Clearing the field makes feed drop readings until the next surface is created.
            mThread = null;
        }

        Log.d("Halo", "surfaceDestroyed");
    }
}

/*
 * Paints a fixed circle, sized from the view's height and partly outside the view, and on request
 * an expanding circle that fades out from a given point. onSizeChanged stores the size and
 * rebuilds the fixed circle's path. startRipple records the point and sets the animating flag.
 * onDraw then advances one frame per draw and schedules the next draw through a Handler, until the
 * configured duration has elapsed and the completion listener is called. Colour, alpha, duration
 * and frame delay come from XML attributes, and setters can change them later.
 */
package com.wellelia.wakanimapp.test.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import wakanimapp.wakanimapp.R;

public class RippleView extends View {

    private Paint animPaint;
    private OnRippleCompleteListener rippleCompleteListener;
    private Handler handler;
    private Paint ripplePaint;

    private Path circlePath;

    private int width;
    private int height;
    private int circleX;
    private int circleY;
    private float radius;

    private int rippleAlpha;
    private int rippleDuration;
    /**
     * Delay in milliseconds between animation frames. It is also used to turn the frame count into
     * elapsed time.
     */
    private int frameRate;
    private int rippleColor;
    /**
     * Frames drawn since the current ripple began; elapsedFrames * frameRate approximates the
     * elapsed milliseconds.
     */
    private int elapsedFrames;
    private boolean animating;
    private float touchX;
    private float touchY;
    private float maxRadius;

    private boolean centered = false;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        frameRate = 10;
        rippleDuration = 200;
        rippleAlpha = 90;
        maxRadius = 0;
        animating = false;
        elapsedFrames = 0;

        touchX = -1;
        touchY = -1;

        new Path();

        initAttributes(context, attrs);
    }

    /**
     * Starts the ripple animation at the given point.
     */
    private void beginRipple(float x, float y) {
        elapsedFrames = 0;
        // A ripple only starts on an enabled, visible view; otherwise the frame counter is still
        // reset but nothing is drawn.
        if (isEnabled() && getVisibility() == VISIBLE) {
            float w, h;
            w = width;
            h = height;
            // The ripple grows to the larger side of the view, for example 100 for a 100x50 view.
            maxRadius = Math.max(w, h);

            this.touchX = x;
            this.touchY = y;

            animating = true;
            invalidate();
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // In the layout editor no attributes are read, so handler and animPaint stay null.
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleView);
        centered = a.getBoolean(R.styleable.RippleView_rv_centered, false);
        rippleColor = a.getColor(R.styleable.RippleView_rv_color, this.getResources().getColor(R.color.colorPrimary));
        rippleDuration = a.getInteger(R.styleable.RippleView_rv_rippleDuration, rippleDuration);
        frameRate = a.getInteger(R.styleable.RippleView_rv_framerate, frameRate);
        rippleAlpha = a.getInteger(R.styleable.RippleView_rv_alpha, rippleAlpha);
        handler = new Handler();

        a.recycle();

        animPaint = new Paint();
        animPaint.setAntiAlias(true);
        animPaint.setStyle(Paint.Style.FILL);
        animPaint.setColor(rippleColor);
        animPaint.setAlpha(rippleAlpha);

        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
    }

    /**
     * Starts a ripple at the given point.
     */
    public void startRipple(float x, float y) {
        beginRipple(x, y);
    }

    public final void updateGeometry() {
        invalidate();

        // Worked example for a 100x50 view: radius is 60 and delta is 60 - 50 = 10, so the centre
        // sits at x = -10 (or 110 when centered) and y = 25, which pushes the circle past one
        // edge.
        radius = height * 1.2f;

        int delta = (int) (radius - (width * 0.5f));

        circleX = centered ? width + delta : -delta;
        circleY = height / 2;

        if (circlePath == null) {
            circlePath = new Path();
        } else {
            circlePath.reset();
        }

        if (ripplePaint == null) {
            ripplePaint = new Paint();
            ripplePaint.setColor(this.getResources().getColor(R.color.colorRipple));
        }

        circlePath.setFillType(Path.FillType.WINDING);
        circlePath.addCircle(circleX, circleY, radius, Path.Direction.CW);
    }

    public int getFrameRate() { return frameRate; }

    public int getRippleAlpha() { return rippleAlpha; }

    public int getRippleColor() { return rippleColor; }

    public int getRippleDuration() { return rippleDuration; }

    @Override
    protected void onDraw(Canvas canvas) {
        if ((ripplePaint != null) && (circlePath != null)) {

            canvas.clipPath(circlePath);
            canvas.drawCircle(circleX, circleY, radius, ripplePaint);

            canvas.save();
        }

        if (animating) {
            // With the defaults (duration 200, frame delay 10) the animation stops once
            // elapsedFrames reaches 20.
            if (rippleDuration <= elapsedFrames * frameRate) {
                animating = false;
                elapsedFrames = 0;

                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                    canvas.restore();
                }
                invalidate();

                if (rippleCompleteListener != null) {
                    rippleCompleteListener.onRippleComplete(RippleView.this);
                }
                return;
            } else {
                // Removing pending callbacks first keeps at most one scheduled post of this
                // runnable; the next frame is requested frameRate milliseconds later.
                handler.removeCallbacks(invalidateRunnable);
                handler.postDelayed(invalidateRunnable, frameRate);
                // The radius grows linearly with elapsed time; at frame 10 with the defaults it is
                // half of maxRadius.
                canvas.drawCircle(touchX, touchY, maxRadius * (((float) elapsedFrames * frameRate) / rippleDuration), animPaint);
                canvas.restore();

                animPaint.setColor(Color.parseColor("#ffff4444"));
                animPaint.setColor(rippleColor);
                // Alpha falls linearly to zero over the duration, for example 90 at frame 0 and 45
                // at frame 10 with the default values.
                animPaint.setAlpha((int) (rippleAlpha - ((rippleAlpha) * (((float) elapsedFrames * frameRate) / rippleDuration))));

                elapsedFrames++;
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Posted by onDraw to request the next animation frame.
     */
    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // The geometry depends on the new size, so the fixed circle is rebuilt on every size
        // change.
        updateGeometry();
    }

    public void setFrameRate(int rate) { frameRate = rate; }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        rippleCompleteListener = listener;
    }

    public void setRippleAlpha(int alpha) { rippleAlpha = alpha; }

    public void setRippleColor(int v) { rippleColor = this.getResources().getColor(v); }

    public void setRippleDuration(int dr) { rippleDuration = dr; }

    public interface OnRippleCompleteListener {
        void onRippleComplete(RippleView ripple);
    }
}

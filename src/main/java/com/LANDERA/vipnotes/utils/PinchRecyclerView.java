/*
 * A RecyclerView that zooms by pinch or double-tap and pans while zoomed, by changing only how it
 * draws: children keep their layout size. Each touch event goes to a GestureDetector, where a
 * double-tap toggles between 1x and 2x, and to a ScaleGestureDetector, where a pinch multiplies
 * the scale. Both paths use setScaleFactor, which clamps the scale and works out how far the
 * content may be panned. onTouchEvent adds drag distances to offsets kept inside that range, and
 * dispatchDraw translates and scales the canvas before the children draw.
 */
package com.LANDERA.vipnotes.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gestures and transforms for notes view
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class PinchRecyclerView extends RecyclerView {

    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId = -1;

    private Context context;

    protected GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    protected PinchGestureListener gestureListener;

    private float viewWidth;
    private float viewHeight;

    // Bounds that setScaleFactor clamps every requested scale to.
    public float minScaleFactor = 1f;
    public float maxScaleFactor = 10f;

    // A value of 1 means unzoomed; dispatchDraw then resets both offsets to 0.
    private float scaleFactor = 1.f;
    // factors of width and height minus view width, height
    private float minOffsetX = 0f;
    private float minOffsetY = 0f;
    // Canvas shifts in pixels, kept between minOffset and 0. For example, at width 1000 and scale
    // 2, minOffsetX is 1000 - 2000 = -1000, so offsetX stays within [-1000, 0].
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float deltaX = 0f;
    private float deltaY = 0f;

    public PinchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initGestures();
    }

    static float getScaleFactorOf(PinchRecyclerView view) {
        return view.scaleFactor;
    }

    // Any scale other than 1 returns to 1, and scale 1 jumps to 2.
    protected void toggleZoom() {
        if (scaleFactor != 1.0f) {
            setScaleFactor(1.0f);
        } else {
            setScaleFactor(2.0f);
        }

        invalidate();
    }

    protected void initGestures() {
        // Skipped in the layout editor, so there onTouchEvent would meet null detectors.
        if (!isInEditMode()) {
            scaleDetector = new ScaleGestureDetector(getContext(), new PinchScaleListener());

            gestureListener = new PinchGestureListener();
            gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
            gestureDetector.setIsLongpressEnabled(false);
        }

        setHasFixedSize(true);
        setItemViewCacheSize(10);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            canvas.save();

            // Zeroing the offsets at scale 1 means the next zoom-in starts with no pan left over.
            if (scaleFactor == 1) {
                offsetX = 0;
                offsetY = 0;
            } else {
                canvas.translate(offsetX, offsetY);
                canvas.scale(scaleFactor, scaleFactor);
            }

            super.dispatchDraw(canvas);
            canvas.restore();
        } catch (Exception ignored) {
        }
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Returns true for every event unless the lookup throws, so touches are taken from the
            // children and handled by this view's onTouchEvent.
            findChildViewUnder(event.getX(), event.getY());

            return true;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are stored for setScaleFactor, which uses them to compute the zoom
        // bounds.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();

        // The child under the finger decides whether a move pans: over empty space the position is
        // only tracked.
        View v = findChildViewUnder(ev.getX(), ev.getY());

        // Both detectors see every event before the pan logic runs.
        gestureDetector.onTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = x;
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (v != null) {
                    // For example, with lastTouchX at 300 and x at 280, deltaX is -20 and offsetX
                    // moves from -100 to -120 before clamping. At scale 1 minOffset is 0, so the
                    // clamp keeps the offsets at 0.
                    deltaX = x - lastTouchX;
                    deltaY = y - lastTouchY;
                    lastTouchX = x;
                    lastTouchY = y;

                    offsetX += deltaX;
                    offsetY += deltaY;

                    if (offsetX > 0f) {
                        offsetX = 0f;
                    } else if (offsetX < minOffsetX) {
                        offsetX = minOffsetX;
                    }

                    if (offsetY > 0f) {
                        offsetY = 0f;
                    } else if (offsetY < minOffsetY) {
                        offsetY = minOffsetY;
                    }

                    invalidate();
                } else {
                    // The last position is still updated here, so the next move over a child does
                    // not jump by the distance covered over empty space.
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = ev.getActionIndex();
                // When a finger lifts, tracking switches to the other of the first two pointers,
                // so panning continues from that finger's position; if index 0 lifts, index 1
                // takes over.
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                lastTouchX = ev.getX(newPointerIndex);
                lastTouchY = ev.getY(newPointerIndex);
                activePointerId = ev.getPointerId(newPointerIndex);
                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                break;
            }
        }

        // While a pinch is in progress the event is not passed to RecyclerView, so the list does
        // not scroll during zooming.
        if (!scaleDetector.isInProgress()) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setScaleFactor(float factor) {
        // Moves offsetX by half the added width so the zoom stays centered horizontally; for
        // example, width 1000 going from 1 to 2 gives (2000 - 1000) / 2 = 500. It uses the
        // requested factor before clamping and leaves offsetY alone.
        offsetX = offsetX - ((viewWidth * factor - viewWidth * scaleFactor) / 2);

        scaleFactor = factor;
        // For example, a request of 12 becomes 10, and 0.5 becomes 1.
        scaleFactor = Math.max(minScaleFactor, Math.min(scaleFactor, maxScaleFactor));

        // The pan limits follow from the clamped scale: the overflow of the scaled size beyond the
        // view, as a negative number.
        minOffsetX = viewWidth - (viewWidth * scaleFactor);
        minOffsetY = viewHeight - (viewHeight * scaleFactor);
    }

    public class PinchGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            toggleZoom();

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    private class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private boolean isSpanChangeSignificant(ScaleGestureDetector detector) {
            // Span changes of 5 pixels or less between events are ignored; for example, 300 to 304
            // is skipped, while 300 to 310 rescales.
            float sensitiveness = 5;

            return Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan()) > sensitiveness;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (isSpanChangeSignificant(detector)) {
                final float old = getScaleFactorOf(PinchRecyclerView.this);
                // The detector's ratio applies only since the last event, so scales compound; for
                // example, 1.5 × 1.1 gives 1.65.
                final float scale = old * detector.getScaleFactor();

                setScaleFactor(scale);

                invalidate();
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            invalidate();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on sending onScale calls for this gesture.
            return true;
        }
    }

}

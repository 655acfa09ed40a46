/*
 * Draws a square dot grid and turns a finger drag across it into an ordered list of dots, which
 * listeners receive as it grows and when the finger lifts. Touch events go through hitTest to find
 * the dot under the finger, and addWithGaps/addDot append it to pattern, mark it in selected and
 * fire callbacks; onDraw then renders the path and the dots from that same state. The pattern list
 * and the selected array are kept in step, and patternInProgress decides whether the normal or the
 * view-mode colour is used. Animators only write dotSizes and lastSegmentProgress and ask for a
 * redraw. setDotCount must have run before drawing or touch handling, because it allocates the
 * per-dot arrays.
 */
package com.LANDERA.vipnotes.lock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square grid of dotCount x dotCount dots the user draws a path over. While the finger is down
 * the dots and the path are drawn in the normal colour; the finished pattern is drawn in the
 * colour of the view mode (0 correct, 2 wrong, 3 correct2), which stays until it is set again.
 */
public class PatternLockView extends View {

    /**
     * View modes passed to setViewMode; getCurrentColor gives the correct colour to any value
     * other than WRONG or CORRECT2.
     */
    public static final int CORRECT = 0;
    public static final int WRONG = 2;
    public static final int CORRECT2 = 3;

    /**
     * A dot is hit only within 0.6 of a cell around its centre, so ±0.3 cell: with 100px cells the
     * first dot is hit between x 20 and 80.
     */
    private static final float HIT_FACTOR = 0.6f;

    /**
     * Immutable grid position; LockSettings.patternToString turns it into the id row * dotCount +
     * column.
     */
    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    /**
     * Side length of the grid; selected and dotSizes are sized from it, so it is changed only
     * through setDotCount.
     */
    private int dotCount = 3;
    private int dotNormalSize;
    private int dotSelectedSize;
    private int pathWidth;
    /**
     * Durations in milliseconds; zero or less turns the dot and segment animations off, since
     * animateDot and animateSegment return early.
     */
    private int dotAnimationDuration = 0;
    private int pathEndAnimationDuration = 0;
    private boolean aspectRatioEnabled = false;
    private int aspectRatio = 0;
    private boolean tactileFeedbackEnabled = false;
    private boolean inStealthMode = false;
    private int viewMode = CORRECT;

    private int normalStateColor;
    private int correctStateColor;
    private int correct2StateColor;
    private int wrongStateColor;

    private final ArrayList<PatternListener> listeners = new ArrayList<>();
    /**
     * Every dot in pattern is also true in selected, which keeps a dot from being added twice;
     * clearPattern resets both.
     */
    private final ArrayList<Dot> pattern = new ArrayList<>();
    private boolean[][] selected;
    /**
     * Current diameter of each dot in pixels; 0 means it has never been animated and onDraw uses
     * dotNormalSize instead.
     */
    private float[][] dotSizes;
    private boolean patternInProgress = false;
    private float touchX = -1;
    private float touchY = -1;
    /**
     * Fraction from 0 to 1 of the last segment that is drawn; only at 1 is the line to the finger
     * drawn.
     */
    private float lastSegmentProgress = 1f;
    /**
     * Kept so that a new segment cancels the one still running.
     */
    private ValueAnimator segmentAnimator;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are set in dp and turned into pixels: at density 2 they are 20, 48 and 6 px.
        float density = context.getResources().getDisplayMetrics().density;
        dotNormalSize = (int) (10 * density);
        dotSelectedSize = (int) (24 * density);
        pathWidth = (int) (3 * density);
        // The theme's primary text colour, or gray if it has none, is used for every state, so the
        // modes look alike until their setters are called.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        normalStateColor = a.getColor(0, Color.GRAY);
        a.recycle();
        correctStateColor = normalStateColor;
        correct2StateColor = normalStateColor;
        wrongStateColor = normalStateColor;
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        setDotCount(dotCount);
    }

    /**
     * Adds rather than replaces, so listeners accumulate; null and a listener already added are
     * ignored.
     */
    public void setPatternListener(PatternListener listener) {
        addPatternListener(listener);
    }

    public void addPatternListener(PatternListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public int getDotCount() {
        return dotCount;
    }

    /**
     * Drops the current pattern without telling the listeners.
     */
    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        selected = new boolean[dotCount][dotCount];
        dotSizes = new float[dotCount][dotCount];
        pattern.clear();
        patternInProgress = false;
        requestLayout();
        invalidate();
    }

    public void setDotNormalSize(int dotNormalSize) {
        this.dotNormalSize = dotNormalSize;
        invalidate();
    }

    /**
     * Read only when a dot animation starts, so no redraw is needed.
     */
    public void setDotSelectedSize(int dotSelectedSize) {
        this.dotSelectedSize = dotSelectedSize;
    }

    public void setPathWidth(int pathWidth) {
        this.pathWidth = pathWidth;
        invalidate();
    }

    public void setDotAnimationDuration(int dotAnimationDuration) {
        this.dotAnimationDuration = dotAnimationDuration;
    }

    public void setPathEndAnimationDuration(int pathEndAnimationDuration) {
        this.pathEndAnimationDuration = pathEndAnimationDuration;
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        this.aspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    /** 0 = square. */
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setCorrectStateColor(int color) {
        correctStateColor = color;
        invalidate();
    }

    public void setCorrect2StateColor(int color) {
        correct2StateColor = color;
        invalidate();
    }

    public void setWrongStateColor(int color) {
        wrongStateColor = color;
        invalidate();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    /**
     * Sends no callback; onTouchEvent notifies the listeners itself where needed. dotSizes and
     * lastSegmentProgress are left as they are.
     */
    public void clearPattern() {
        pattern.clear();
        selected = new boolean[dotCount][dotCount];
        patternInProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Squares the view only when the ratio is enabled and 0. A side measured UNSPECIFIED takes
        // the other side's size, then both become the smaller: 1080 exact by 800 exact gives
        // 800x800.
        if (!aspectRatioEnabled || aspectRatio != 0) return;
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) h = w;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) w = h;
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        // Content width split into equal columns; 300px wide without padding and 3 dots gives
        // cells of 100 and centres at 50, 150 and 250.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dotCount;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) dotCount;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /**
     * Returns -1 before layout, outside the grid, or outside the hit band: with cell 100, pos 130
     * is 20 from centre 150 and hits index 1, pos 110 is 40 away and misses.
     */
    private int cellIndex(float pos, float cell) {
        if (cell <= 0) return -1;
        int i = (int) Math.floor(pos / cell);
        if (i < 0 || i >= dotCount) return -1;
        if (Math.abs(pos - (i + 0.5f) * cell) > cell * HIT_FACTOR / 2) return -1;
        return i;
    }

    private Dot hitTest(float x, float y) {
        // Both axes must hit, so each dot's hit area is a rectangle of 0.6 cell per side.
        int row = cellIndex(y - getPaddingTop(), cellHeight());
        int column = cellIndex(x - getPaddingLeft(), cellWidth());
        if (row < 0 || column < 0) return null;
        return new Dot(row, column);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    // Adds the dot, and first the dots that lie on the straight line from the last dot to it.
    private void addWithGaps(Dot dot) {
        // Fills the dots the line passes through: from (0,0) to (2,2) steps is 2 and (1,1) comes
        // first; to (0,2) gives (0,1); to (2,1) gives none. steps divides dr and dc, so the
        // division is exact; dots already selected are not added again.
        if (!pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            int dr = dot.row - last.row;
            int dc = dot.column - last.column;
            int steps = gcd(Math.abs(dr), Math.abs(dc));
            for (int k = 1; k < steps; k++) {
                int r = last.row + dr / steps * k;
                int c = last.column + dc / steps * k;
                if (!selected[r][c]) addDot(new Dot(r, c));
            }
        }
        addDot(dot);
    }

    /**
     * Marks and appends the dot before notifying, so listeners get a list that already holds it.
     */
    private void addDot(Dot dot) {
        selected[dot.row][dot.column] = true;
        pattern.add(dot);
        if (tactileFeedbackEnabled) {
            // This flag makes it vibrate even when haptic feedback is turned off on the view.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        // In stealth mode nothing about the pattern is animated; segments animate only from the
        // second dot on.
        if (!inStealthMode) {
            animateDot(dot);
            if (pattern.size() > 1) animateSegment();
        }
        notifyProgress();
    }

    /**
     * Grows the dot to dotSelectedSize and back, each step taking dotAnimationDuration, so twice
     * that in all.
     */
    private void animateDot(final Dot dot) {
        if (dotAnimationDuration <= 0) return;
        ValueAnimator grow = ValueAnimator.ofFloat(dotNormalSize, dotSelectedSize);
        grow.setDuration(dotAnimationDuration);
        grow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dotSizes[dot.row][dot.column] = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        grow.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ValueAnimator shrink = ValueAnimator.ofFloat(dotSelectedSize, dotNormalSize);
                shrink.setDuration(dotAnimationDuration);
                shrink.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        dotSizes[dot.row][dot.column] = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                shrink.start();
            }
        });
        grow.start();
    }

    private void animateSegment() {
        if (pathEndAnimationDuration <= 0) return;
        // Cancelling runs the old animator's end listener, which sets lastSegmentProgress to 1.
        if (segmentAnimator != null) segmentAnimator.cancel();
        segmentAnimator = ValueAnimator.ofFloat(0f, 1f);
        segmentAnimator.setDuration(pathEndAnimationDuration);
        segmentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lastSegmentProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        segmentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lastSegmentProgress = 1f;
                invalidate();
            }
        });
        // Set after the cancel above, so the new segment starts from nothing.
        lastSegmentProgress = 0f;
        segmentAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes no events.
        if (!isEnabled()) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking the drag away.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Each touch starts a new pattern; if it misses every dot the listeners hear
                // onPatternCleared, and handleMove starts the pattern once the finger reaches a
                // dot.
                clearPattern();
                touchX = x;
                touchY = y;
                Dot first = hitTest(x, y);
                if (first != null) {
                    patternInProgress = true;
                    notifyStarted();
                    addDot(first);
                } else {
                    notifyCleared();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // One move event can carry several batched points; handling each keeps a fast drag
                // from skipping dots it crossed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handleMove(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A lift with no dots sends no completion; otherwise clearing patternInProgress
                // switches the drawing to the view-mode colour.
                if (!pattern.isEmpty()) {
                    patternInProgress = false;
                    notifyComplete();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                notifyCleared();
                return true;
            default:
                return false;
        }
    }

    private void handleMove(float x, float y) {
        touchX = x;
        touchY = y;
        Dot dot = hitTest(x, y);
        // Crossing a dot that is already selected does nothing.
        if (dot == null || selected[dot.row][dot.column]) return;
        if (!patternInProgress) {
            patternInProgress = true;
            notifyStarted();
        }
        addWithGaps(dot);
    }

    private int getCurrentColor(boolean partOfPattern) {
        // Unselected dots, stealth mode and a pattern still being drawn all use the normal colour;
        // in stealth the selected dots thus look like the rest.
        if (!partOfPattern || inStealthMode || patternInProgress) return normalStateColor;
        if (viewMode == WRONG) return wrongStateColor;
        if (viewMode == CORRECT2) return correct2StateColor;
        return correctStateColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is rebuilt from dot centres on every draw.
        if (!inStealthMode && !pattern.isEmpty()) {
            path.rewind();
            Dot first = pattern.get(0);
            path.moveTo(centerX(first.column), centerY(first.row));
            for (int i = 1; i < pattern.size(); i++) {
                Dot dot = pattern.get(i);
                float toX = centerX(dot.column);
                float toY = centerY(dot.row);
                // Only the newest segment is shortened: from x 50 towards 250 at progress 0.25 it
                // ends at 100.
                if (i == pattern.size() - 1 && lastSegmentProgress < 1f) {
                    Dot prev = pattern.get(i - 1);
                    float fromX = centerX(prev.column);
                    float fromY = centerY(prev.row);
                    toX = fromX + (toX - fromX) * lastSegmentProgress;
                    toY = fromY + (toY - fromY) * lastSegmentProgress;
                }
                path.lineTo(toX, toY);
            }
            if (patternInProgress && lastSegmentProgress >= 1f) path.lineTo(touchX, touchY);
            pathPaint.setColor(getCurrentColor(true));
            pathPaint.setStrokeWidth(pathWidth);
            canvas.drawPath(path, pathPaint);
        }
        for (int r = 0; r < dotCount; r++) {
            for (int c = 0; c < dotCount; c++) {
                // Stored sizes are diameters, hence the halving for the radius.
                float size = dotSizes[r][c] > 0 ? dotSizes[r][c] : dotNormalSize;
                dotPaint.setColor(getCurrentColor(selected[r][c]));
                canvas.drawCircle(centerX(c), centerY(r), size / 2, dotPaint);
            }
        }
    }

    private void notifyStarted() {
        // Iterates over a copy so a listener can add listeners during its callback.
        for (PatternListener l : new ArrayList<>(listeners)) l.onPatternStart();
    }

    private void notifyProgress() {
        // One copy is shared by all listeners and does not change when pattern changes later.
        List<Dot> copy = new ArrayList<>(pattern);
        for (PatternListener l : new ArrayList<>(listeners)) l.onPatternProgress(copy);
    }

    private void notifyComplete() {
        List<Dot> copy = new ArrayList<>(pattern);
        for (PatternListener l : new ArrayList<>(listeners)) l.onPatternComplete(copy);
    }

    private void notifyCleared() {
        for (PatternListener l : new ArrayList<>(listeners)) l.onPatternCleared();
    }
}

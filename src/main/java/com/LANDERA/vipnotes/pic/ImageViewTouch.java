package com.LANDERA.vipnotes.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;

/**
 * The picture view of ActivityFilePic: pinch, pan, double tap and fling come from the imagezoom
 * library; this class adds the edits the viewer offers (rotate, shrink, crop), the size of the
 * picture as JPEG, GIF playback, and the static layout and fling listeners the activity sets.
 * Every bitmap set here is wrapped in a ZoomDrawable, so getDrawable() can be cast to it.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public interface OnLayoutListener {
        void onLayout();
    }

    public interface OnFlingListener {
        void onFling(MotionEvent event1, MotionEvent event2, float xVelocity, float yVelocity);
    }

    public static OnLayoutListener layoutListener;
    public static OnFlingListener flingListener;

    /** JPEG quality used by getPicFileSize. */
    public int compressValue = 75;
    /** Size in bytes shown for the picture. */
    public long fileSize = 0;
    public String mimeType = "";
    public boolean movieMode = false;

    private Movie movie;
    private long movieStart = 0;

    // crop frame, in view coordinates, while editing
    private boolean editing = false;
    private final RectF cropRect = new RectF();
    private int dragEdges = 0;
    private float lastX, lastY;
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();

    private static final int EDGE_LEFT = 1, EDGE_TOP = 2, EDGE_RIGHT = 4, EDGE_BOTTOM = 8, MOVE_ALL = 16;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(0x88000000);
    }

    /**
     * Clears zoom, the crop frame and GIF playback before another picture is shown.
     */
    public void reset() {
        stopMovie();
        editing = false;
        dragEdges = 0;
        scrollTo(0, 0);
        if (getDrawable() != null) {
            resetMatrix();
        }
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
        setImageDrawable(bitmap != null ? new ZoomDrawable(bitmap) : null, matrix, minZoom, maxZoom);
    }

    /**
     * The bitmap shown, with any edits applied, or null when there is none.
     */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof ZoomDrawable) {
            return ((ZoomDrawable) drawable).getBitmap();
        }
        return null;
    }

    public void rotateLeft() {
        rotate(-90);
    }

    public void rotateRight() {
        rotate(90);
    }

    private void rotate(float degrees) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * Rescales the bitmap by factor, e.g. 0.9 makes a 1000x800 picture 900x720.
     */
    public void shrink(float factor) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) return;
        int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
        setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /**
     * Shows the crop frame over the visible part of the picture. Its sides and corners are
     * dragged to size it; a touch inside moves it.
     */
    public void startEdit() {
        if (getBitmap() == null) return;
        RectF rect = getBitmapRect();
        if (rect == null) return;
        cropRect.set(rect);
        if (!cropRect.intersect(0, 0, getWidth(), getHeight())) {
            cropRect.set(rect);
        }
        editing = true;
        invalidate();
    }

    /**
     * Replaces the bitmap with the part inside the crop frame and hides the frame.
     */
    public void applyCrop() {
        Bitmap bitmap = getBitmap();
        if (!editing || bitmap == null) {
            cancelCrop();
            return;
        }
        Matrix inverse = new Matrix();
        RectF rect = new RectF(cropRect);
        if (getImageViewMatrix().invert(inverse)) {
            inverse.mapRect(rect);
        }
        int left = Math.max(0, Math.round(rect.left));
        int top = Math.max(0, Math.round(rect.top));
        int right = Math.min(bitmap.getWidth(), Math.round(rect.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(rect.bottom));
        editing = false;
        if (right - left > 0 && bottom - top > 0) {
            setImageBitmap(Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top));
        }
        invalidate();
    }

    /**
     * Hides the crop frame; the picture stays as it is.
     */
    public void cancelCrop() {
        editing = false;
        dragEdges = 0;
        invalidate();
    }

    /**
     * Undoes the slide offset and fits the picture to the view again.
     */
    public void resetPosition() {
        scrollTo(0, 0);
        resetDisplay();
    }

    /**
     * Sets fileSize to the size of the current bitmap as JPEG at compressValue.
     */
    public void getPicFileSize() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) return;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, compressValue, stream);
        fileSize = stream.size();
    }

    /**
     * Plays the animated picture (GIF) held in data, in place of the still picture.
     */
    public void setMovieData(byte[] data) {
        movie = Movie.decodeByteArray(data, 0, data.length);
        movieStart = SystemClock.uptimeMillis();
        movieMode = true;
        invalidate();
    }

    public void stopMovie() {
        movie = null;
        movieMode = false;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutListener != null) {
            layoutListener.onLayout();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (flingListener != null) {
            flingListener.onFling(e1, e2, velocityX, velocityY);
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editing) {
            return super.onTouchEvent(event);
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float slop = 24 * getResources().getDisplayMetrics().density;
                dragEdges = 0;
                if (Math.abs(x - cropRect.left) < slop) dragEdges |= EDGE_LEFT;
                else if (Math.abs(x - cropRect.right) < slop) dragEdges |= EDGE_RIGHT;
                if (Math.abs(y - cropRect.top) < slop) dragEdges |= EDGE_TOP;
                else if (Math.abs(y - cropRect.bottom) < slop) dragEdges |= EDGE_BOTTOM;
                if (dragEdges == 0 && cropRect.contains(x, y)) dragEdges = MOVE_ALL;
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                moveFrame(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragEdges = 0;
                return true;
            default:
                return true;
        }
    }

    // Moves the dragged sides by dx/dy, keeping the frame on the picture and at least 32dp wide.
    private void moveFrame(float dx, float dy) {
        RectF bounds = getBitmapRect();
        if (bounds == null) return;
        float min = 32 * getResources().getDisplayMetrics().density;
        if (dragEdges == MOVE_ALL) {
            dx = Math.max(bounds.left - cropRect.left, Math.min(bounds.right - cropRect.right, dx));
            dy = Math.max(bounds.top - cropRect.top, Math.min(bounds.bottom - cropRect.bottom, dy));
            cropRect.offset(dx, dy);
            return;
        }
        if ((dragEdges & EDGE_LEFT) != 0)
            cropRect.left = Math.max(bounds.left, Math.min(cropRect.right - min, cropRect.left + dx));
        if ((dragEdges & EDGE_RIGHT) != 0)
            cropRect.right = Math.min(bounds.right, Math.max(cropRect.left + min, cropRect.right + dx));
        if ((dragEdges & EDGE_TOP) != 0)
            cropRect.top = Math.max(bounds.top, Math.min(cropRect.bottom - min, cropRect.top + dy));
        if ((dragEdges & EDGE_BOTTOM) != 0)
            cropRect.bottom = Math.min(bounds.bottom, Math.max(cropRect.top + min, cropRect.bottom + dy));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movieMode && movie != null) {
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            movie.setTime((int) ((SystemClock.uptimeMillis() - movieStart) % duration));
            float scale = Math.min((float) getWidth() / Math.max(1, movie.width()),
                    (float) getHeight() / Math.max(1, movie.height()));
            canvas.save();
            canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
            postInvalidateOnAnimation();
            return;
        }
        super.onDraw(canvas);
        if (editing) {
            int w = getWidth(), h = getHeight();
            canvas.drawRect(0, 0, w, cropRect.top, shadePaint);
            canvas.drawRect(0, cropRect.bottom, w, h, shadePaint);
            canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect.right, cropRect.top, w, cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect, framePaint);
        }
    }
}

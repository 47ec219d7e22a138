package de.teldatix.android.eyeguidecf.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;

/**
 * Plays the frames of a gif (from BitmapUtils.loadGif) with their own delays, in a loop, between
 * start() and stop(). A FrameTransform may replace each frame (e.g. scaled) and give the drawable's
 * size. Without a gif the drawable shows nothing.
 */
public final class AnimatedFileDrawable extends Drawable implements Runnable {

    public interface FrameTransform {
        /** false shows the first frame only */
        boolean isAnimated();

        /** the frame to show instead of the decoded one, or null to show it as it is */
        Bitmap transformFrame(int frameIndex, Bitmap frameBitmap);

        void onFrameIndex(int frameIndex);

        /** the size to show a frame of the given size at, or null for that size */
        Rect frameBounds(int width, int height);
    }

    private final GifDecoder gif;
    private FrameTransform frameTransform;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    private Bitmap shownFrame;
    private boolean running;
    private boolean recycled;

    public AnimatedFileDrawable(GifDecoder gif) {
        this(gif, null);
    }

    public AnimatedFileDrawable(GifDecoder gif, FrameTransform frameTransform) {
        this.gif = gif;
        this.frameTransform = frameTransform;
        if (gif != null) {
            showNextFrame();
        }
    }

    public void setFrameTransform(FrameTransform frameTransform) {
        this.frameTransform = frameTransform;
        if (frame != null) {
            setShownFrame(transform(frame));
            invalidateSelf();
        }
    }

    public void start() {
        if (running || recycled || gif == null || gif.getFrameCount() < 2
                || (frameTransform != null && !frameTransform.isAnimated())) {
            return;
        }
        running = true;
        scheduleSelf(this, SystemClock.uptimeMillis() + gif.getNextDelay());
    }

    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public void run() {
        if (!running || recycled) {
            return;
        }
        showNextFrame();
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + gif.getNextDelay());
    }

    /**
     * Stops and frees the frames and the decoder; the drawable shows nothing afterwards.
     */
    public void recycle() {
        stop();
        recycled = true;
        setShownFrame(null);
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
        if (gif != null) {
            gif.clear();
        }
    }

    /** length of one pass through all frames in ms */
    public long getDuration() {
        long duration = 0;
        if (gif != null) {
            for (int i = 0; i < gif.getFrameCount(); i++) {
                duration += gif.getDelay(i);
            }
        }
        return duration;
    }

    private void showNextFrame() {
        gif.advance();
        Bitmap next = gif.getNextFrame();
        if (next == null) {
            return;
        }
        Bitmap shown = transform(next);
        setShownFrame(shown);
        if (frame != null && frame != next) {
            frame.recycle();
        }
        frame = next;
        if (frameTransform != null) {
            frameTransform.onFrameIndex(gif.getCurrentFrameIndex());
        }
    }

    private Bitmap transform(Bitmap decoded) {
        Bitmap transformed = frameTransform != null
                ? frameTransform.transformFrame(gif.getCurrentFrameIndex(), decoded) : null;
        return transformed != null ? transformed : decoded;
    }

    private void setShownFrame(Bitmap shown) {
        if (shownFrame != null && shownFrame != frame && shownFrame != shown) {
            shownFrame.recycle();
        }
        shownFrame = shown;
    }

    @Override
    public void draw(Canvas canvas) {
        if (shownFrame != null && !shownFrame.isRecycled()) {
            canvas.drawBitmap(shownFrame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        Rect size = getFrameSize();
        return size != null ? size.width() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        Rect size = getFrameSize();
        return size != null ? size.height() : -1;
    }

    private Rect getFrameSize() {
        if (gif == null) {
            return null;
        }
        Rect bounds = frameTransform != null ? frameTransform.frameBounds(gif.getWidth(), gif.getHeight()) : null;
        return bounds != null ? bounds : new Rect(0, 0, gif.getWidth(), gif.getHeight());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

package de.teldatix.android.eyeguidecf.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding of image files for the splash, ad and banner views. "Striped" images are scaled to
 * the width of the screen, keeping their aspect ratio, as banner stripes are shown.
 */
public final class BitmapUtils {

    /**
     * Hands the gif decoder plain new bitmaps and arrays and recycles the bitmaps it gives back.
     */
    private static final class FrameProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }

    private BitmapUtils() {
    }

    /** null when the file cannot be decoded */
    public static Bitmap decodeFile(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decodes the file scaled to the screen width. Large files are subsampled while decoding, so
     * no more than about twice the needed pixels are read.
     */
    public static Bitmap decodeStriped(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int targetWidth = getStripeWidth();
        int sampleSize = 1;
        while (targetWidth > 0 && options.outWidth / (sampleSize * 2) >= targetWidth) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded == null) {
            return null;
        }
        Bitmap striped = stripe(decoded);
        if (striped != decoded) {
            decoded.recycle();
        }
        return striped;
    }

    /**
     * The bitmap scaled to the screen width; the same bitmap when it already has that width.
     */
    public static Bitmap stripe(Bitmap bitmap) {
        Rect size = stripe(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        if (size.width() == bitmap.getWidth() && size.height() == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, size.width(), size.height(), true);
    }

    /**
     * The bounds scaled to the screen width, from the same top left corner. Empty bounds stay as
     * they are.
     */
    public static Rect stripe(Rect bounds) {
        int targetWidth = getStripeWidth();
        if (bounds.width() <= 0 || targetWidth <= 0) {
            return new Rect(bounds);
        }
        int targetHeight = Math.max(1, Math.round((float) bounds.height() * targetWidth / bounds.width()));
        return new Rect(bounds.left, bounds.top, bounds.left + targetWidth, bounds.top + targetHeight);
    }

    /**
     * Reads a gif file into a frame decoder for AnimatedFileDrawable; null when the file cannot be
     * read or is no gif.
     */
    public static GifDecoder loadGif(File file) {
        byte[] data = new byte[(int) file.length()];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
                offset += read;
            }
            GifDecoder decoder = new StandardGifDecoder(new FrameProvider());
            if (decoder.read(data) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
                AppLogger.error("cannot decode gif " + file);
                return null;
            }
            return decoder;
        } catch (IOException e) {
            AppLogger.logException(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static int getStripeWidth() {
        return EyeGuideCFApp.getInstance().getResources().getDisplayMetrics().widthPixels;
    }
}

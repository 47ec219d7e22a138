/*
 * Works in the background, taking Tile requests from a shared blocking queue and decoding each
 * tile's region into an ARGB_8888 bitmap. It hands each bitmap, with the tile's key, to a listener
 * on this worker thread. Another thread fills the queue, and requestStop ends the loop.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import app.util.GraphicsUtils;

import java.util.concurrent.BlockingQueue;

/**
     * This thread converts compressed tile data to a bitmap in another thread
     */
    class TileDecoderThread extends Thread {

        public interface TileDecodedListener {

            void onTileDecoded(String key, Bitmap bitmap);
        }

        /**
         * Must be set before the first tile is taken, since it is called without a null check.
         */
        private TileDecodedListener listener;
        /**
         * Reused for every decode and only changed by this thread once running.
         */
        private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        /**
         * Side-length limit: images larger than this on either side get a forced sample size.
         */
        private final int maxSize;
        private boolean stopped = false;
        private final BlockingQueue<Tile> queue;

        public TileDecoderThread(BlockingQueue<Tile> queue) {
            this.queue = queue;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodeOptions.inPreferQualityOverSpeed = false;
            maxSize = GraphicsUtils.getMaxTextureSize();
        }

        public void setListener(TileDecodedListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            while (true) {
                Tile tile = null;
                try {
                    tile = queue.take();
                } catch (InterruptedException ex) {
                    // An interrupt without a stop request leaves tile null, so the loop simply
                    // waits again.
                    if (stopped) {
                        return;
                    }
                }

                if (tile != null) {
                    String key = tile.getKey();
                    // Example: exponent 2 gives inSampleSize 4.
                    decodeOptions.inSampleSize = 1 << tile.getSampleSize();
                    BitmapRegionDecoder decoder = tile.getDecoder();
                    // The forced value is the smallest power of two not below the larger side /
                    // maxSize, and it replaces the tile's own value. Example: a 5000-pixel side
                    // with maxSize 2048 gives ceil(2.44) = 3, log2 3 = 1.58, ceil 2, so 4.
                    if ((decoder.getHeight() > maxSize)
                            || (decoder.getWidth() > maxSize)) {
                        decodeOptions.inSampleSize = (int) Math.pow(2, Math
                                .ceil(Math.log((int) Math
                                                .ceil(Math.max(
                                                                decoder.getHeight(),
                                                                decoder.getWidth()
                                                        )
                                                        / (double) maxSize
                                                ))
                                        / Math.log(2)
                                ));
                    }
                    try {
                        android.graphics.Bitmap bitmap = decoder.decodeRegion(tile.getRegion(), decodeOptions);
                        // A null result is dropped without notifying the listener.
                        if(bitmap != null){
                            listener.onTileDecoded(key, bitmap);
                        }
                    } catch (OutOfMemoryError | IllegalArgumentException e) {
                        e.printStackTrace();
                        // Discards every pending request, not only this tile.
                        queue.clear();
                    }
                }
            }
        }

        /**
         * Asks the thread to stop.
         */
        public void requestStop() {
            // The stop flag is set before interrupting so the woken take() sees it. If the thread
            // is busy decoding, the pending interrupt makes its next take() throw at once.
            this.stopped = true;
            interrupt();
        }
    }

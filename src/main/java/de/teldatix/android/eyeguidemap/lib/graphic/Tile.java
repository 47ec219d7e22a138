/*
 * Describes one decodable region of a tiled image: its grid position, the region rectangle within
 * its BitmapRegionDecoder, and a sample-size exponent. The key "x,y,sampleSize" identifies the
 * tile for equality and for looking up neighbouring sample levels.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import app.util.GeoMath;

class Tile {

        private final int x;
        private final int y;
        private final Rect region;
        private final BitmapRegionDecoder decoder;
        /**
         * Width and height are those of the decoder's whole image, not of the region.
         */
        private final int width;
        private final int height;
        private int sampleSize;
        private String key;

        public Tile(BitmapRegionDecoder decoder, Rect region, int x, int y, float deltaX) {
            this.x = x;
            this.y = y;
            this.decoder = decoder;
            this.region = region;
            this.width = decoder.getWidth();
            this.height = decoder.getHeight();
            // The decoder thread uses 1 << sampleSize as inSampleSize, so 0 means full resolution
            // and 3 means one eighth per side.
            this.sampleSize = GeoMath.clampInt(GeoMath.floorLog2(1f / deltaX), 0, 5);
            // Example: tile (2, 3) at exponent 1 gets key "2,3,1".
            this.key = x + "," + y + "," + this.sampleSize;
        }

        public int getSampleSize() {
            return sampleSize;
        }

        public BitmapRegionDecoder getDecoder() {
            return decoder;
        }

        public int getHeight() {
            return height;
        }

        public String getKey() {
            return key;
        }

        /**
         * For key "2,3,1" this gives "2,3,0" and getHigherSampleKey gives "2,3,2"; neither applies
         * any bounds.
         */
        public String getLowerSampleKey() {
            return x + "," + y + "," + (sampleSize - 1);
        }

        @Override
        public boolean equals(Object obj) {
            // Tiles with the same position and exponent are equal, whatever their decoder or
            // region.
            return obj instanceof Tile && getKey().equals(((Tile) obj).getKey());
        }

        public String getHigherSampleKey() {
            return x + "," + y + "," + (sampleSize + 1);
        }

        public Rect getRegion() {
            return region;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + "): Sample Size:" + sampleSize;
        }

        public void setSampleSize(int sampleSize) {
            // Keeps the key in step with the new exponent.
            if (this.sampleSize != sampleSize) {
                this.key = this.x + "," + this.y + "," + sampleSize;
            }
            this.sampleSize = sampleSize;
        }

    }

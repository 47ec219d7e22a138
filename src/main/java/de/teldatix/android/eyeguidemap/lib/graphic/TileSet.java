/*
 * Holds a grid of image files for one named layer, with its GeoRect source, its scale and the
 * total pixel size measured at construction. Translation, per-axis scale and the loaded flag start
 * at zero or false and change only through setters. Apart from measuring, this class does not read
 * the files.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import app.overlay.GeoRect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
     * A tileset represents a grid of image files.
     */
    public class TileSet {

        private final String name;
        private int[][] tileIndex;
        private int totalWidth;
        private int totalHeight;
        private final GeoRect source;
        private final float scale;
        /**
         * readDimensions adds widths over the outer index and heights over the inner index.
         */
        private File[][] files;
        private boolean loaded;
        private float translationX, translationY;
        private float scaleX, scaleY;

        public TileSet(String name, File[][] files, GeoRect source, float scale) {
            this.name = name;
            this.files = files;
            this.source = source;
            this.scale = scale;
            try {
                // An IOException is only printed, leaving the totals at whatever was summed before
                // the failing file.
                readDimensions();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads tile dimensions from each of the tileset's images
         *
         * @throws IOException
         */
        private void readDimensions() throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Resetting the totals keeps a repeat call from doubling them.
            totalWidth = 0;
            totalHeight = 0;

            InputStream x;
            // Every file is opened, but only the first inner entry of each outer array adds width,
            // and only the entries of files[0] add height. Example: a 2-by-3 array of 256-pixel
            // tiles gives totalWidth 512 and totalHeight 768; an empty array gives 0 and 0.
            for (int j = 0; j < files.length; ++j) {
                for (int i = 0; i < files[j].length; ++i) {
                    x = new FileInputStream(files[j][i]);
                    try {
                        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(x, false);
                        if (i == 0) {
                            totalWidth += decoder.getWidth();
                        }
                        if (j == 0) {
                            totalHeight += decoder.getHeight();
                        }
                        // Only the size is needed, so the decoder is released at once.
                        decoder.recycle();
                    } finally {
                        // Closed in finally, so the stream is released even when creating the
                        // decoder throws.
                        x.close();
                    }
                }
            }
        }

        public GeoRect getSource() {
            return source;
        }

        public int getTotalHeight() {
            return totalHeight;
        }

        public String getName() {
            return name;
        }

        public float getScale() {
            return scale;
        }

        public float getTranslationX() {
            return translationX;
        }

        public float getTranslationY() {
            return translationY;
        }

        public int[][] getTileIndex() {
            return tileIndex;
        }

        /**
         * Returns the internal array, not a copy.
         */
        public File[][] getFiles() {
            return files;
        }

        public int getTotalWidth() {
            return totalWidth;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void setTranslationX(float translationX) {
            this.translationX = translationX;
        }

        public void setTranslationY(float translationY) {
            this.translationY = translationY;
        }

        public void setScaleX(float scaleX) {
            this.scaleX = scaleX;
        }

        public void setScaleY(float scaleY) {
            this.scaleY = scaleY;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

    }

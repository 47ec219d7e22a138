package de.teldatix.android.eyeguidecf.matchmaking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for RenderScript, the device's compute engine, which Robolectric does not run: the
 * allocations and the blur script that views.BlurredLayout uses are plain Java, and the blur hands
 * the picture on as it is. Register both with @Config(shadows = {...}) on tests that open the
 * match list.
 */
public final class PlainRenderScript {
    private PlainRenderScript() {
    }

    /** An allocation holds the bitmap it was made from, or the one the script put into it. */
    @Implements(Allocation.class)
    public static class PlainAllocation {
        private Bitmap pixels;

        @Implementation
        protected void __constructor__(long id, RenderScript rs, Type type, int usage) {
        }

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
            Allocation allocation = create(rs);
            ((PlainAllocation) Shadow.extract(allocation)).pixels = bitmap;
            return allocation;
        }

        @Implementation
        protected static Allocation createTyped(RenderScript rs, Type type) {
            return create(rs);
        }

        private static Allocation create(RenderScript rs) {
            return ReflectionHelpers.callConstructor(Allocation.class, ClassParameter.from(long.class, 1L),
                    ClassParameter.from(RenderScript.class, rs), ClassParameter.from(Type.class, null),
                    ClassParameter.from(int.class, Allocation.USAGE_SCRIPT));
        }

        @Implementation
        protected void copyTo(Bitmap bitmap) {
            if (pixels != null && pixels != bitmap) {
                new Canvas(bitmap).drawBitmap(pixels, 0, 0, null);
            }
        }

        @Implementation
        protected void destroy() {
        }
    }

    /** The blur: the output gets the input's picture. */
    @Implements(ScriptIntrinsicBlur.class)
    public static class PlainBlur {
        private Allocation input;

        @Implementation
        protected void setRadius(float radius) {
        }

        @Implementation
        protected void setInput(Allocation input) {
            this.input = input;
        }

        @Implementation
        protected void forEach(Allocation output) {
            ((PlainAllocation) Shadow.extract(output)).pixels = ((PlainAllocation) Shadow.extract(input)).pixels;
        }
    }
}

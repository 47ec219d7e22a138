/*
 * Applies the app's regular and bold typefaces to view trees, walking groups recursively and
 * keeping each TextView's bold or regular weight. The custom fonts count as loaded only when both
 * typefaces are set; otherwise the getters return the system defaults and the apply methods change
 * nothing.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.views.BackgroundImageView;
import de.hdodenhof.circleimageview.CircleImageView;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

public class FontHelper {

    private static Typeface regularTypeface;
    private static Typeface boldTypeface;

    public static Typeface getBoldTypeface() {
        // Both fonts must be set; if either is missing, the system bold typeface is returned
        // instead.
        if (areFontsLoaded()) {
            return boldTypeface;
        }
        else {
            return Typeface.DEFAULT_BOLD;
        }
    }

    public static Typeface getRegularTypeface() {
        if (areFontsLoaded()) {
            return regularTypeface;
        }
        else {
            return Typeface.DEFAULT;
        }
    }

    public static boolean areFontsLoaded() {
        return ((boldTypeface != null) && (regularTypeface != null));
    }

    public static String getEmptyText() {
        return "";
    }

    public static void initialize(Context ctx) {
    }

    public static void applyFontToToolbar(final Toolbar toolbar) {
        if ((toolbar != null) && areFontsLoaded()) {
            // The toolbar's title view is not exposed directly. The title is therefore set to the
            // marker text "x" for a moment, every child TextView showing that text is styled, and
            // the saved title is then restored.
            final CharSequence toolbarTitle = toolbar.getTitle();
            toolbar.setTitle("x");

            for (int i = 0; i < toolbar.getChildCount(); i++) {
                final View childView = toolbar.getChildAt(i);
                if (childView instanceof TextView) {
                    final TextView toolbarTextView = (TextView) childView;
                    if (toolbarTextView.getText().equals(toolbar.getTitle())) {
                        applyFont(toolbarTextView);
                    }
                }
            }
            toolbar.setTitle(toolbarTitle);
        }
    }

    public static void applyFont(View view) {
        if (areFontsLoaded()) {
            applyTypeface(view, getRegularTypeface(), getBoldTypeface());
        }
    }

    public static void applyTypeface(View v, Typeface regularTypeface, Typeface boldTypeface) {
        // A null view fails every instanceof test and ends in the skip branch, where v == null is
        // tested before v.getClass(), so it is ignored without an exception.
        if (v instanceof TextView) {
            TextView textView = (TextView) v;
            // A null typeface stands for the default and is treated as regular.
            Typeface t = textView.getTypeface();
            if (t != null) {
                // Keeps the weight: a bold TextView gets the bold font, and every other TextView
                // gets the regular font.
                if (t.isBold()) {
                    textView.setTypeface(boldTypeface);
                } else {
                    textView.setTypeface(regularTypeface);
                }
            }
            else {
                textView.setTypeface(regularTypeface);
            }
        } else if (v instanceof ViewGroup) {
            // Recurses through the children, so nested layouts are styled at any depth.
            applyTypefaceToGroup((ViewGroup) v, regularTypeface, boldTypeface);
        } else if (v instanceof androidx.appcompat.widget.AppCompatImageButton
                || v instanceof androidx.appcompat.widget.AppCompatImageView
                || v instanceof TouchImageView
                || v instanceof CircleImageView
                || v instanceof BackgroundImageView
                || v instanceof ProgressBar
                || v == null || v.getClass() == ImageView.class
                || v.getClass() == View.class) {
            // skip these views
        } else {
            // Reached only for views that are not text, not groups and not in the skip list; they
            // are logged and left unchanged.
            AppLogger.info("class not handled in setFont: " + v.getClass().getCanonicalName());
        }
    }

    public static void applyTypefaceToGroup(ViewGroup group, Typeface regularTypeface, Typeface boldTypeface) {
        // Each child goes back through applyTypeface, which dispatches on the child's type.
        for (int i = 0; i < group.getChildCount(); i++) {
            applyTypeface(group.getChildAt(i), regularTypeface, boldTypeface);
        }
    }
}

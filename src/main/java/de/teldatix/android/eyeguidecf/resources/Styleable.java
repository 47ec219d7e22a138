/*
 * Re-exports, as constants of this package, the EyeButton styleable array and its three attribute
 * indices from the generated R class; each index points into that array.
 */
package de.teldatix.android.eyeguidecf.resources;

import com.heidelberg.paintexpo.R;

/**
 * EyeButton's attributes, declared in res/values/attrs_util.xml.
 */
public final class Styleable {
    public static final int[] EyeButton = R.styleable.EyeButton;
    public static final int EyeButton_textColorBright = R.styleable.EyeButton_textColorBright;
    public static final int EyeButton_textColorDark = R.styleable.EyeButton_textColorDark;
    public static final int EyeButton_backgroundOverlay = R.styleable.EyeButton_backgroundOverlay;

    private Styleable() {
    }
}

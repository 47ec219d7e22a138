/*
 * Builds one row view for a detail list by inflating a layout and filling in its title, up to two
 * subtitle lines and a left and a right image, through setters that each return the same instance
 * so calls can be chained. The constructor inflates the row and looks up the title and left image
 * views. The text and right-image setters look up their own child views when they are called, and
 * they make a child visible only when there is content for it. Callers finish with getView, which
 * returns the inflated row; the row has not been added to the parent.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.File;

public class DetailListItem {

    View itemView;
    Resources resources;
    ImageView rightImage;
    TextView titleView;
    TextView subsubtitleView;
    TextView subtitleView;
    ImageView leftImage;

    public DetailListItem(LayoutInflater inflater, ViewGroup parent, Resources resources) {
        this(inflater, parent, resources, false);
    }

    /**
     * Uses the default detail row layout; the four-argument constructor passes false for the
     * separator.
     */
    public DetailListItem(LayoutInflater inflater, ViewGroup parent, Resources resources, Boolean showSeparator) {
        this(R.layout.detail_view_list_item, inflater, parent, resources, showSeparator);
    }

    public DetailListItem(int resourceId, LayoutInflater inflater, ViewGroup parent, Resources resources, Boolean showSeparator) {
        this.resources = resources;
        // Inflating with attachToRoot false uses the parent only for layout parameters, so the
        // caller must add the returned view itself.
        itemView = inflater.inflate(resourceId, parent, false);
        titleView = (TextView) itemView.findViewById(R.id.detail_view_item_title);
        leftImage = (ImageView) itemView.findViewById(R.id.detail_view_item_image_left);
        // showSeparator is a boxed Boolean, so passing null throws NullPointerException on
        // unboxing; false leaves the separator as the layout defines it.
        if (showSeparator) {
            itemView.findViewById(R.id.detail_view_item_separator).setVisibility(View.VISIBLE);
        }
    }

    public DetailListItem setTexts(String... text) {
        subtitleView = (TextView) itemView.findViewById(R.id.detail_view_item_subtitle);
        subsubtitleView = (TextView) itemView.findViewById(R.id.detail_view_item_subsubtitle);

        // The cases fall through, so three strings fill subsubtitle, subtitle and title, two fill
        // subtitle and title, and one fills only the title. For example, setTexts("A", "", "C")
        // shows A and C and leaves the subtitle as the layout defines it. Zero or more than three
        // strings change nothing.
        switch (text.length) {
            case 3:
                if (!TextUtils.isEmpty(text[2])) {
                    subsubtitleView.setVisibility(View.VISIBLE);
                    subsubtitleView.setText(text[2]);
                }
                // fall through
            case 2:
                if (!TextUtils.isEmpty(text[1])) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(text[1]);
                }
                // fall through
            case 1:
                if (!TextUtils.isEmpty(text[0])) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(text[0]);
                }
                break;
            default:
                break;
        }
        return this;
    }

    public DetailListItem setLeftImageResource(int resourceId) {
        this.leftImage = (ImageView) itemView.findViewById(R.id.detail_view_item_image_left);
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setImageResource(resourceId);

        return this;
    }

    /**
     * A null file, or a bitmap the app-wide cache cannot load, leaves the left image unchanged.
     */
    public DetailListItem setLeftImageFile(File file) {
        if (file != null) {
            Bitmap original = EyeGuideCFApp.getInstance().getBitmapCache().loadBitmap(file);
            if (original != null) {
                setLeftImage(new BitmapDrawable(resources, original));
            }
        }
        return this;
    }

    /**
     * Uses the left image view looked up in the constructor, so it works without a prior call to
     * setLeftImageResource.
     */
    public DetailListItem setLeftImage(Drawable drawable) {
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setImageDrawable(drawable);
        // Replaces any earlier color filter with one that applies a fully transparent color, so
        // the drawable shows in its own colors.
        leftImage.setColorFilter(Color.TRANSPARENT);
        return this;
    }

    /**
     * Clickability follows the right image: with a drawable the row becomes clickable, and with
     * null the image is hidden and the row is not clickable.
     */
    public DetailListItem setRightImage(Drawable drawable) {
        this.rightImage = (ImageView) itemView.findViewById(R.id.detail_view_item_image_right);
        if (drawable != null) {
            rightImage.setVisibility(View.VISIBLE);
            rightImage.setImageDrawable(drawable);
            itemView.setClickable(true);
        } else {
            rightImage.setVisibility(View.GONE);
            itemView.setClickable(false);
        }
        return this;
    }

    public View getView() {
        return itemView;
    }
}

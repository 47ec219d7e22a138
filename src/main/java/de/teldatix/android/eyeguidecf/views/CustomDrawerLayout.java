/*
 * Drawer layout whose measuring keeps the parent's size but forces the EXACTLY mode on both axes.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Custom DrawerLayout that always measures with exact size specs.
 */
public class CustomDrawerLayout extends DrawerLayout
{
	public CustomDrawerLayout(final Context ctx)
	{
		super(ctx);
	}
	
	public CustomDrawerLayout(final Context ctx, final AttributeSet attrs)
	{
		super(ctx, attrs);
	}
	
	public CustomDrawerLayout(final Context ctx, final AttributeSet attrs, final int defStyle)
	{
		super(ctx, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	// Only the size of each incoming spec survives; an AT_MOST or UNSPECIFIED spec is passed
    	// on as an exact size, even when that size is 0.
    	final int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
    	final int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
    	super.onMeasure(widthSpec, heightSpec);
	}
}

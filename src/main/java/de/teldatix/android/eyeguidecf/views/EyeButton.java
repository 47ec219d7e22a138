/*
 * Button that tints its background with an overlay colour set through styled attributes, and
 * chooses a dark or bright text colour by how light that overlay is. Attributes are read once from
 * each constructor; the tint is reapplied on every draw.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import de.teldatix.android.eyeguidecf.resources.Styleable;

/**
 * Custom Button
 */
public class EyeButton extends AppCompatButton
{

	private int darkTextColor = Color.BLACK;
	private int brightTextColor = Color.WHITE;
	private int overlayColor = 0;
	private Boolean lightBackground;
	
	public EyeButton(final Context context)
	{
		super(context);
		
		readAttributes(context, null);
	}

	public EyeButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		readAttributes(context, attrs);
	}

	public EyeButton(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		readAttributes(context, attrs);
	}
	
	private void readAttributes(final Context context, final AttributeSet attrs)
	{
		// The context-only constructor passes null attributes, so such a button keeps the defaults
		// and is never tinted.
		if (context == null || attrs == null)
			return;
		
		try
		{
    		final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
    				Styleable.EyeButton, 0, 0);
    
    		try
    		{
    			brightTextColor = ta.getColor(Styleable.EyeButton_textColorBright, Color.WHITE);
    			darkTextColor = ta.getColor(Styleable.EyeButton_textColorDark, Color.BLACK);
    			
    			overlayColor = ta.getColor(Styleable.EyeButton_backgroundOverlay, 0);
    		}
    		finally
    		{
    			ta.recycle();
    		}
		}
		catch (final Exception e)
		{
			// defaults stay in place
		}
	}

	private void applyTint()
	{
		if (lightBackground == null && hasOverlay())
		{
			// Weighted brightness from 0 to 255, worked out only while lightBackground is null.
			// For example, an overlay with all channels at 200 gives 200, which is above 175, so
			// the text turns dark. A darker overlay leaves the flag null, so the brightness is
			// recomputed on each draw.
			final float shade = (0.3f * Color.red(overlayColor)) + (0.4f * Color.green(overlayColor)) + (0.3f * Color.blue(overlayColor));
			if (shade > 175)
				lightBackground = true;
		}
		
		try 
		{
    		if (hasOverlay())
    		{
    			if (getBackground() != null)
    			{
    				// MULTIPLY keeps the drawable's shape and shading while colouring it.
    				getBackground().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
    			}
    			else
    			{
    				setBackgroundColor(overlayColor);
    			}
    			
    			if (lightBackground != null && lightBackground != false)
    				setTextColor(darkTextColor);
    			else
    				setTextColor(brightTextColor);
    		}
		} catch (final Exception e)
		{
			// tinting is optional
		}
	}

	protected boolean hasOverlay()
	{
		return overlayColor != 0;
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		
		applyTint();
	}
}

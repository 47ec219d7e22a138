/*
 * Static helpers that find a child view by id, cast it to the expected type and, in the "With"
 * variants, attach a listener or text watcher before returning it. A child of another type throws
 * ClassCastException. If the id is not found, the plain lookups return null, while the "With"
 * variants fail with a NullPointerException when they attach the listener.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ViewFinder {
	
	/**
	 * The watcher is added alongside any existing ones, so calling this twice on one view
	 * registers the watcher twice.
	 */
	public static AutoCompleteTextView findAutoCompleteWithWatcher(View fromView, int viewId, TextWatcher watcher)
	{
		final AutoCompleteTextView view = (AutoCompleteTextView) findView(fromView, viewId);
		view.addTextChangedListener(watcher);
		return view;
	}

	public static EditText findEditTextWithWatcher(View fromView, int viewId, TextWatcher watcher)
	{
		final EditText view = (EditText) findView(fromView, viewId);
		view.addTextChangedListener(watcher);
		return view;
	}

	@Deprecated
	public static CircleImageView findCircleImageView(View fromView, int viewId)
	{
		return (CircleImageView) findView(fromView, viewId);
	}

	@Deprecated
	public static EditText findEditText(View fromView, int viewId)
	{
		return (EditText) findView(fromView, viewId);
	}

	@Deprecated
	public static ImageView findImageView(View fromView, int viewId)
	{
		return (ImageView) findView(fromView, viewId);
	}

	@Deprecated
	public static LinearLayout findLinearLayout(View fromView, int viewId)
	{
		return (LinearLayout) findView(fromView, viewId);
	}

	@Deprecated
	public static TextView findTextView(View fromView, int viewId)
	{
		return (TextView) findView(fromView, viewId);
	}

	/**
	 * Every other helper here routes through this single findViewById call.
	 */
	@Deprecated
	public static View findView(View fromView, int viewId)
	{
		return fromView.findViewById(viewId);
	}

	/**
	 * setOnCheckedChangeListener replaces any earlier listener rather than adding to it.
	 */
	public static CheckBox findCheckBoxWithListener(View fromView, int viewId, CompoundButton.OnCheckedChangeListener listener)
	{
		final CheckBox checkBox = findCheckBox(fromView, viewId);
		checkBox.setOnCheckedChangeListener(listener);
		return checkBox;
	}

	public static CheckBox findCheckBox(View fromView, int viewId)
	{
		return (CheckBox) findView(fromView, viewId);
	}

	@Deprecated
	public static Button findButton(View fromView, int viewId)
	{
		return (Button) findView(fromView, viewId);
	}

	/**
	 * The click listener replaces any earlier one on the button.
	 */
	public static Button findButtonWithListener(View fromView, int viewId, View.OnClickListener listener)
	{
		Button button = findButton(fromView, viewId);
		button.setOnClickListener(listener);
		return button;
	}
}

package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

	private OnScrollChangedCallback scrollCallback;

	public ObservableWebView(final Context context) {
		super(context);
	}

	public OnScrollChangedCallback getCustomOnScrollChangedCallback() {
		return scrollCallback;
	}

	/**
	 * The callback runs after the WebView has updated its own state. It gets only the new
	 * position, and the old values are dropped.
	 */
	@Override
	protected void onScrollChanged(final int left, final int top,
			final int oldLeft, final int oldTop) {
		super.onScrollChanged(left, top, oldLeft, oldTop);
		if (scrollCallback != null) {
			scrollCallback.onScrolled(left, top);
		}
	}

	/**
	 * Only one callback is kept. Setting another replaces it, and null stops the notifications.
	 */
	public void setCustomOnScrollChangedCallback(
			final OnScrollChangedCallback scrollChanged) {
		this.scrollCallback = scrollChanged;
	}
	
	public ObservableWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This interface defines Method used for an Callbackobject that gets informed about the observable object - ObservableWebView
	 */
	public interface OnScrollChangedCallback {
		
	    /**
	     * Inform the connected callback-object about scroll changes
	     * @param x horizontal scroll position of the webview
	     * @param y vertical scroll position of the webview
	     */
		public void onScrolled(int x, int y);
	}
}

/*
 * Targets are added with addTarget and placed afterwards through getTargetList and setPosition.
 * Only the target at currentIndex is shown, and its page is loaded through loadCurrentUrl, which
 * skips a reload when the URL is unchanged. dispatchDraw erases a circle at the target's position,
 * shifted up by offsetY, the gap between the screen height and this view's height. A quick tap
 * advances the index, redraws the view, loads the next page and passes that target's payload to
 * the touch listener.
 */
package de.teldatix.android.eyeguidecf.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.util.GraphicsUtils;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.WebViewConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay that covers the app with a colored layer, cuts a circular hole at
 * the position of the current target and shows a web page for it. A short tap
 * moves on to the next target; after the last one the close listener is
 * notified.
 */
public class TutorialOverlayView extends LinearLayout {
	/**
	 * The radius of the hole, 36dp in pixels.
	 */
	private int touchRadius;
	/**
	 * The uptime of the last ACTION_DOWN, used to time a tap.
	 */
	private long touchDownTime;

	private List<Target> targets = new ArrayList<Target>();
	/**
	 * Starts at 0 and is changed only by advance.
	 */
	private int currentIndex;

	private WebView webView;
	/**
	 * Set only when advance passes the last target while a close listener is registered.
	 */
	private boolean finished = false;

	private Paint overlayPaint;
	private OnTargetTouchListener touchListener;
	private OnCloseListener closeListener;
	private OnWebPageFinishedListener pageFinishedListener;
	/**
	 * Prevents loading the same page twice, for example when two consecutive targets share one
	 * path.
	 */
	private String lastLoadedUrl;

	public TutorialOverlayView(Context context) {
		super(context);
		init();
	}

	/**
	 * -1 means the offset is not yet known; dispatchDraw computes it on demand and onMeasure
	 * refreshes it.
	 */
	private int offsetY = -1;

	/**
	 * Example: a screen 1920px high and a view 1845px high give 75. It returns -1 while either
	 * height is 0, so dispatchDraw tries again on its next call.
	 */
	private int getStatusBarOffset() {
		DisplayMetrics display = EyeGuideCFApp.getInstance().getScreenMetrics();

		if (display.heightPixels != 0 && getMeasuredHeight() != 0) {
			return display.heightPixels - getMeasuredHeight();
		}
		return -1;
	}

	private void init() {
		targets.clear();
		this.touchRadius = GraphicsUtils.dpToPx(36, getResources()
				.getDisplayMetrics());

		LinearLayout.LayoutParams thisParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(thisParams);

		this.overlayPaint = new Paint();
		// A fully transparent source with SRC_OUT leaves transparent pixels wherever the circle is
		// drawn, which punches the hole into the colored background.
		this.overlayPaint.setARGB(0, 255, 0, 0);
		this.overlayPaint
				.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		// The transfer mode works on this view's own software layer.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		setBackgroundColor(AppConfig.getTabBarHighlightingBackgroundColor());

		initWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		this.webView = new WebView(getContext());
		this.webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// A transparent page background lets the colored layer and the hole show through.
		this.webView.setBackgroundColor(Color.TRANSPARENT);

		WebViewConfig.applyDefaults(webView);

		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				if (pageFinishedListener != null) {
					pageFinishedListener.onWebPageFinished();
				}
			}
		});
		this.addView(webView);
	}

	private void loadCurrentUrl() {
		// Does nothing while the index is past the list, for example before any target exists.
		if (currentIndex < targets.size()) {
			AppLogger.info("updateWebView");
			Target targetItem = targets.get(currentIndex);

			String url = AppUriBuilder.plainUriFromPath(targetItem.url).toString();
			if (TextUtils.isEmpty(lastLoadedUrl) || !lastLoadedUrl.equals(url)) {
				AppLogger.info("load url " + url);
				this.webView.loadUrl(url);
				lastLoadedUrl = url;
			}
		}
	}

	/**
	 * Example with three targets: the index goes 0 to 1 to 2, and the next call reaches the end
	 * branch. Without a close listener that branch does nothing and finished stays false.
	 */
	public void advance() {
		if (currentIndex < targets.size() - 1) {
			currentIndex++;
			invalidate();

			loadCurrentUrl();
			if (touchListener != null)
				touchListener.onTouch(targets.get(currentIndex).payload);
		} else {
			if (closeListener != null) {
				finished = true;
				closeListener.onClose();
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The circle is drawn after the children, so the hole also clears the web page at that
		// spot.
		super.dispatchDraw(canvas);

		if (targets.size() > currentIndex) {
			if (offsetY == -1) {
				offsetY = getStatusBarOffset();
			}
			Point target = targets.get(currentIndex).position;
			canvas.drawCircle(target.x, target.y - offsetY, touchRadius,
					overlayPaint);
		}
	}

	/**
	 * Returns the live list, so setPosition on its entries changes what the next draw shows.
	 */
	public List<Target> getTargetList() {
		return targets;
	}

	public class Target {
		private String url;
		/**
		 * Stays at (0, 0) until setPosition is called.
		 */
		private Point position = new Point(0, 0);
		private Object payload;

		Target(String url, Object payload) {
			this.url = url;
			this.payload = payload;
		}

		public void setPosition(Point position) {
			this.position = position;
		}

		/**
		 * Two targets are equal when their position and url match; the payload is ignored, and url
		 * must be non-null.
		 */
		@Override
		public boolean equals(Object that) {
			if (this == that) {
				return true;
			}

			if (that == null || that.getClass() != Target.class) {
				return false;
			}

			Target targetThat = (Target) that;

			if (!this.position.equals(targetThat.position)) {
				return false;
			}

			return this.url.equals(targetThat.url);
		}

		@Override
		public int hashCode() {
			// Combined as position hash times 31 plus url hash, the same fields that equals
			// compares.
			int code = this.position.hashCode();
			code *= 31;
			code += this.url.hashCode();

			return code;
		}

		public Object getPayload() {
			return payload;
		}

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownTime = SystemClock.uptimeMillis();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// a touch short enough to count as a click advances to the next target
			long duration = SystemClock.uptimeMillis() - touchDownTime;
			if (duration < ViewConfiguration.getLongPressTimeout()) {
				advance();	
			}
		}
		// Events are only observed here; the superclass result leaves delivery to the children
		// unchanged.
		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The offset depends on the measured height, so it is recomputed whenever that height
		// changes.
		if (lastMeasuredHeight != getMeasuredHeight()) {
			this.offsetY = getStatusBarOffset();
			lastMeasuredHeight = getMeasuredHeight();
		}
	}

	/**
	 * Starts at 0, so the first non-zero measurement always refreshes the offset.
	 */
	private int lastMeasuredHeight;

	/**
	 * Only changes the web view's layout params, so the margin takes effect on the next layout
	 * pass.
	 */
	public void setMarginTop(int topMargin) {
		LinearLayout.LayoutParams webViewLayoutParams = (LinearLayout.LayoutParams) this.webView
				.getLayoutParams();
		webViewLayoutParams.setMargins(0, topMargin, 0, 0);
	}

	public interface OnCloseListener {
		public void onClose();
	}

	public interface OnTargetTouchListener {
		public void onTouch(Object payload);
	}

	public interface OnWebPageFinishedListener {
		public void onWebPageFinished();
	}

	public void setOnCloseListener(OnCloseListener closeListener) {
		this.closeListener = closeListener;
	}

	public void setOnTouchListener(OnTargetTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public void setOnWebPageFinishedListener(
			OnWebPageFinishedListener pageFinishedListener) {
		this.pageFinishedListener = pageFinishedListener;
	}

	/**
	 * Loads the page for currentIndex, not for the new target; adding three targets at index 0
	 * loads only the first target's page.
	 */
	private void addTargetItem(Target target) {
		targets.add(target);
		loadCurrentUrl();
	}

	public boolean isFinished() {
		return finished;
	}

	public void addTarget(String url, Object payload) {
		addTargetItem(new Target(url, payload));
	}

	
}

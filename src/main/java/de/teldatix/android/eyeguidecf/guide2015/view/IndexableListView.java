/*
 * Extends ListView with two touch modes. Normally a SectionIndexScroller overlay draws on top of
 * the list, takes touches first and is shown on flings. In section mode the adapter must implement
 * EditModeControl, and an item can be dragged vertically to reorder it. onItemTouch starts the
 * drag by capturing the item as a bitmap and recording its id and neighbours. onTouchEvent moves
 * that image, and scheduleSlide asks the adapter to swap once the image passes a neighbour, then
 * animates the swap through a PreDrawSlide on the next frame. scrollIfNeeded scrolls the list
 * while the image touches an edge, and the scroll listener repeats that scroll and finishes drag
 * ends that were deferred while the list was moving.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.list.adapter.EditModeControl;
import de.teldatix.android.eyeguidecf.list.adapter.TouchListener;

public class IndexableListView extends ListView implements TouchListener {

  // tracks the enable status of the fast scroller, returned by
  // isFastScrollEnabled()
  private boolean fastScrollActive = false;
  /**
   * Fast-scroll state that enableSectionMode saves and disableSectionMode restores.
   */
  private boolean savedFastScroll = false;
  private SectionIndexScroller sectionScroller = null;
  private GestureDetector gestureDetector = null;
  /**
   * Set to false by setAdapter when a SectionIndexer adapter reports fewer than two sections,
   * which keeps the scroller from drawing or handling touches.
   */
  private boolean sectionsAvailable = true;
  private boolean indexingEnabled = true;
  /**
   * Both stay -1 until the first onSizeChanged, and setFastScrollEnabled sizes a new scroller only
   * when both are positive.
   */
  private int viewHeight = -1;
  private int viewWidth = -1;
  private BitmapDrawable dragImage;
  /**
   * Item rectangle at the moment the drag began, in list coordinates; dragRect is moved from it
   * and is the bounds of dragImage.
   */
  private Rect originalRect;
  private Rect dragRect;
  /**
   * downY is reset to touchY after every accepted swap, so touchY - downY measures movement since
   * the last swap.
   */
  private int touchY = -1;
  private int downY = -1;
  private int downX = -1;
  /**
   * Sum of the movements consumed by swaps; onItemTouch resets it to 0 for each new drag.
   */
  private int scrollOffset = 0;
  /**
   * Section of the touched item, or -1 when the adapter is not a SectionIndexer; a swap into
   * another section is refused.
   */
  private int touchSection = -1;

  private boolean dragging = false;
  /**
   * True while the last edge check posted a scroll, so that the idle scroll state continues
   * auto-scrolling.
   */
  private boolean canAutoScroll = false;
  private int edgeScrollStep = 0;

  /**
   * Adapter ids of the dragged item and its neighbours; -1 means none.
   */
  private long prevItemId = -1;
  private long activeItemId = -1;
  private long nextItemId = -1;

  /**
   * -1 means no pointer is tracked, and ACTION_MOVE is then ignored in section mode.
   */
  private int pointerId = -1;

  /**
   * Set when endDrag runs while the list is still scrolling; the next idle state completes the
   * drag end.
   */
  private boolean pendingStop = false;

  private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

  private boolean highlightMismatch = false;

  boolean sectionMode = false;

  // class for animating the displacement when list item are swapped

  private final class PreDrawSlide implements ViewTreeObserver.OnPreDrawListener {
    final ViewTreeObserver observer;
    final int targetY;
    final long itemId;
    final int offset;

    public PreDrawSlide(final ViewTreeObserver observer, final long itemId, final int offset,
        final int top) {
      this.observer = observer;
      targetY = top;
      this.itemId = itemId;
      this.offset = offset;
    }

    public void slide() {
      observer.removeOnPreDrawListener(this);

      findViewByItemId(activeItemId);

      final View nextView = findViewByItemId(this.itemId);

      // Keeps the drag image under the finger after scheduleSlide reset downY, e.g. a 40 px move
      // leaves yDiff at 0 and scrollOffset 40 larger, so dragRect's top is unchanged.
      scrollOffset += this.offset;

      // targetY is the neighbour's top before the swap. If it was at 200 and is now laid out at
      // 120, the view is shifted by 80 and animated back to a translation of 0.
      final int offset = nextView == null ? 0 : targetY - nextView.getTop();
      if (nextView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        nextView.setTranslationY(offset);
        final ObjectAnimator anime = ObjectAnimator.ofFloat(nextView, View.TRANSLATION_Y, 0);
        anime.setDuration(150);
        anime.start();
      }
      // Clearing the reference tells cancelDrag and endDrag that no slide is pending.
      slideAnimation = null;
    }

    @Override
    public boolean onPreDraw() {
      slide();
      // Returning true lets the current frame draw.
      return true;
    }
  }

  PreDrawSlide slideAnimation = null;

  // routine to track position of list during scrolling
  private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

    // view count of last scroll to determine if view list size has
    // changed (leading to change in scroll)
    private int prevVisibleCount = -1;
    private int prevFirstVisible = -1;

    private int firstVisible;
    private int visibleCount;
    private int lastScrollState;

    // Only called from onScrollStateChanged. When the list becomes idle during a drag whose last
    // edge check scrolled, it scrolls one more step, which leads to another idle state, so
    // auto-scroll repeats while scrollIfNeeded keeps returning true.
    private void checkIdle() {

      if (visibleCount > 0 && lastScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
        // if the finger is still down and the viewport was already
        // scrolled, move a little further
        if (dragging && canAutoScroll) {
          updateEdgeScroll();
        } else if (pendingStop) {
          // finish a drag end that was deferred until the list became idle
          endDrag();
        }

      }
    }

    // A shift of the first visible position moves the views under the dragged item, so the
    // neighbours are looked up again and a swap is rechecked.
    private void checkFirstChanged() {
      if (firstVisible != prevFirstVisible) {
        if (dragging && activeItemId != -1) {
          updateNeighbors(activeItemId);
          scheduleSlide();
        }
      }
    }

    // Compares the position just past the last visible item, e.g. first 3 with count 5 against
    // first 3 with count 6, which catches a change in count even when the first position stays the
    // same.
    private void checkCountChanged() {
      if (firstVisible + visibleCount != prevFirstVisible + prevVisibleCount) {
        if (dragging && activeItemId != -1) {
          updateNeighbors(activeItemId);
          scheduleSlide();

        }
      }

    }

    @Override
    public void onScroll(final AbsListView view, final int nfirstVisible,
        final int nvisibleCount, final int totalItemCount) {
      firstVisible = nfirstVisible;
      visibleCount = nvisibleCount;

      // if prevFirstVisible is uninitialized, set first value
      if (prevFirstVisible == -1) {
        prevFirstVisible = firstVisible;
      }
      if (prevVisibleCount == -1) {
        prevVisibleCount = visibleCount;
      }

      checkFirstChanged();
      checkCountChanged();
      // Stored only after both checks, which compare against the previous callback's values.
      prevFirstVisible = firstVisible;
      prevVisibleCount = visibleCount;

    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
      // Also copied to the outer scrollState, which endDrag checks to decide whether to defer.
      lastScrollState = scrollState;
      IndexableListView.this.scrollState = scrollState;
      checkIdle();
    }

  };

  public IndexableListView(final Context context) {
    super(context);
    setupScrolling(context);
  }

  @Override
  protected void dispatchDraw(final Canvas canvas) {
    super.dispatchDraw(canvas);
    if (dragImage != null) {

      // draw white rect behind original list item
      // to supress transparency of the dragged image

      if (dragging) {
        // The white fill covers the item's own slot so that the translucent drag image is not
        // drawn over the item's original content.
        final View activeView = findViewByItemId(activeItemId);

        final Paint blackPaint = new Paint();
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.argb(255, 255, 255, 255));
        if (activeView != null) {
          canvas.drawRect(new RectF(activeView.getLeft(), activeView.getTop(), activeView
              .getRight(), activeView.getBottom()), blackPaint);
        }
      }

      dragImage.draw(canvas);

      if (highlightMismatch) {
        // draw a red rectangle over the dragged view if the drop
        // target is mismatched

        final Paint redPaint = new Paint();
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(Color.argb(128, 255, 0, 0));

        canvas.drawRect(dragImage.getBounds(), redPaint);
      }
    }
  }

  @Override
  public void draw(final Canvas canvas) {
    super.draw(canvas);
    // Drawn after the list itself so the scroller appears above the items.
    if (sectionScroller != null && sectionsAvailable && indexingEnabled) {
      sectionScroller.draw(canvas);
    }
  }

  @Override
  public boolean isFastScrollEnabled() {
    return fastScrollActive;
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent ev) {
    // When the scroller reports a non-zero state and the touch is inside it, the event is taken
    // from the children so this view's onTouchEvent, and so the scroller, receives it.
    if (sectionScroller != null && sectionScroller.getState() != 0
        && sectionScroller.containsPoint(ev.getX(), ev.getY())) {
      return true;
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Kept so that a scroller created later by setFastScrollEnabled can be sized at once.
    viewWidth = w;
    viewHeight = h;
    if (sectionScroller != null) {
      sectionScroller.setBounds(w, h, oldw, oldh);
    }
  }

  @SuppressWarnings("null")
  @Override
  public boolean onTouchEvent(final MotionEvent ev) {

    // In section mode only the drag is handled and the scroller is bypassed; every path except a
    // handled drag move or drag end still reaches super.onTouchEvent.
    if (sectionMode) {
      final int action = ev.getAction() & MotionEvent.ACTION_MASK;
      switch (action) {

        case MotionEvent.ACTION_DOWN:
          downX = (int) ev.getX();
          downY = (int) ev.getY();
          pointerId = ev.getPointerId(0);
          if (dragging) {
            return true;
          }
          break;

        case MotionEvent.ACTION_MOVE: {
          if (pointerId == -1) {
            break;
          }
          // Reads the tracked pointer by id rather than by index, since the index can change when
          // other pointers go down or up.
          touchY = (int) ev.getY(ev.findPointerIndex(pointerId));

          final int yDiff = touchY - downY;
          if (dragging) {

            // Example: original top 300, finger moved 25 since the last swap, scrollOffset 40,
            // which puts the image top at 365.
            dragRect.offsetTo(originalRect.left, originalRect.top + yDiff + scrollOffset);

            dragImage.setBounds(dragRect);
            invalidate();
            scheduleSlide();

            canAutoScroll = false;
            updateEdgeScroll();

            // Returning false without calling super keeps the list from scrolling itself under the
            // finger while dragging.
            return false;
          }

        }
          break;

        case MotionEvent.ACTION_POINTER_UP: {
          // Extracts the index of the pointer going up from the action bits, so a drag ends only
          // when the tracked pointer is lifted.
          final int index = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
          final int id = ev.getPointerId(index);
          if (id == pointerId) {
            if (dragging) {

              endDrag();

              return true;
            }

            // With no drag this falls through to cancelDrag inside endDrag, unless a deferred stop
            // is pending.
            endDrag();
          }
        }
          break;

        case MotionEvent.ACTION_UP:
          if (dragging) {

            endDrag();

            return true;
          }

          endDrag();
          break;

        case MotionEvent.ACTION_CANCEL:
          if (dragging) {

            endDrag();

            return true;
          }

          cancelDrag();
          break;

      }
    } else {
      // section scroller logic

      if (sectionScroller != null && sectionsAvailable && indexingEnabled) {
        if (sectionScroller.onTouchEvent(ev)) { // the event is consumed by the
                                                // section scroller
          AppLogger.info("mScroller onTouch");
          return true;
        }
      }
      // Created lazily on the first touch outside section mode; a fling shows the scroller and is
      // then handled as usual.
      if (gestureDetector == null) {
        gestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
              @Override
              public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                  final float velocityX, final float velocityY) {

                if (sectionScroller != null && sectionsAvailable && indexingEnabled) {
                  sectionScroller.show();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
              }
            });
      }
      gestureDetector.onTouchEvent(ev); // detect flings
    }
    return super.onTouchEvent(ev); // handle list item clicks
  }

  /**
   * Creates or removes the section index scroller.
   * 
   * @param fastScrollActive
   */
  @Override
  public void setFastScrollEnabled(final boolean fastScrollActive) {
    // Only this flag and the custom scroller change; ListView's own fast scroller is not touched.
    this.fastScrollActive = fastScrollActive;
    if (fastScrollActive) {
      sectionScroller = new SectionIndexScroller(getContext(), this);
      // With an unknown size the scroller is sized later by onSizeChanged.
      if (viewHeight > 0 && viewWidth > 0) {
        sectionScroller.setBounds(viewWidth, viewHeight, 0, 0);
      }
    } else {
      if (sectionScroller != null) {
        // exit indexing mode if it is active
        sectionScroller.hide();
        sectionScroller = null;
      }
    }
  }

  /**
   * Paints onto the captured bitmap itself: a translucent white fill and a 15-pixel translucent
   * grey outline over the view's content, then returns that same bitmap.
   */
  private Bitmap createDragBitmap(final View v) {
    final Bitmap b = captureView(v);
    final Canvas canvas = new Canvas(b);
    final Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
    final Paint p = new Paint();
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(15);
    p.setColor(Color.argb(128, 128, 128, 128));

    final Paint p2 = new Paint();
    p2.setStyle(Paint.Style.FILL);
    p2.setColor(Color.argb(128, 255, 255, 255));

    canvas.drawRect(rect, p2);
    canvas.drawBitmap(b, 0, 0, null);
    canvas.drawRect(rect, p);
    return b;
  }

  private BitmapDrawable createDragDrawable(final View v) {
    final int height = v.getHeight();
    final int width = v.getWidth();
    final int top = v.getTop();
    final int left = v.getLeft();

    final Bitmap b = createDragBitmap(v);
    final BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), b);

    // The rectangle uses the item's position relative to the list, and dragRect starts as a copy
    // of it.
    originalRect = new Rect(left, top, left + width, top + height);

    dragRect = new Rect(originalRect);

    bmpDrawable.setBounds(dragRect);

    return bmpDrawable;
  }

  /**
   * scrolls when the dragged view reaches an edge and remembers whether it did
   */
  private void updateEdgeScroll() {
    canAutoScroll = scrollIfNeeded(dragRect);
  }

  private void cancelDrag() {
    if (slideAnimation != null) {
      // Runs any pending slide at once so the pre-draw listener is removed and scrollOffset is
      // settled.
      slideAnimation.slide();
    }
    findViewByItemId(activeItemId);
    // Drag ids and the image are cleared only if a drag was active; the pointer and auto-scroll
    // flags are reset either way.
    if (dragging) {
      // have to reset state
      prevItemId = -1;
      activeItemId = -1;
      nextItemId = -1;
      dragImage = null;

      invalidate();
    }

    dragging = false;
    canAutoScroll = false;
    pointerId = -1;

  }

  // ending drag is a state in between
  // entry: start from drag state
  // exit: release drag state

  private void endDrag() {
    findViewByItemId(activeItemId);
    if (dragging || pendingStop) {
      if (slideAnimation != null) {
        slideAnimation.slide();
      }
      dragging = false;
      pendingStop = false;
      canAutoScroll = false;
      pointerId = -1;

      // While the list still scrolls, ids and the drag image are kept and pendingStop is set, and
      // checkIdle later calls endDrag again, which then takes the reset branch.
      if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
        // the list is still scrolling, finish when it becomes idle
        pendingStop = true;
        return;
      } else {
        // have to reset state
        prevItemId = -1;
        activeItemId = -1;
        nextItemId = -1;
        dragImage = null;
        setEnabled(true);
        invalidate();
      }
    } else {
      cancelDrag();
    }

  }

  @Override
  public void setAdapter(final ListAdapter adapter) {
    super.setAdapter(adapter);
    // A scroller created before the adapter is set is handed the new adapter here.
    if (sectionScroller != null) {
      sectionScroller.setAdapter(adapter);
    }

    if (adapter instanceof SectionIndexer) {
      final Object[] sections = ((SectionIndexer) adapter).getSections();
      // E.g. an indexer with a single section disables the scroller; adapters that are not
      // SectionIndexer leave the previous value in place.
      sectionsAvailable = ((sections != null) && (sections.length > 1));
    }
  }

  private Bitmap captureView(final View v) {
    // The view must already be laid out, because Bitmap.createBitmap rejects a width or height of
    // 0.
    final Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    final Canvas c = new Canvas(b);
    v.draw(c);
    return b;
  }

  public void setupScrolling(final Context context) {
    setOnScrollListener(scrollListener);

    // step size for scrolling at the edges of the viewport
    final float scale = context.getResources().getDisplayMetrics().density;
    // The step shrinks on denser screens, e.g. density 2.0 gives (int) 7.5 = 7 pixels and density
    // 3.0 gives 5.
    edgeScrollStep = (int) (15 / scale);

  }

  /**
   * Compares adapter ids of the visible children only, so an item scrolled out of view gives null;
   * the first match wins, and an adapter must be set.
   */
  public View findViewByItemId(final long id) {
    final int firstpos = getFirstVisiblePosition();

    final ListAdapter adapter = getAdapter();

    // iterate over the visible list item's
    for (int pos = 0; pos < getChildCount(); pos++) {
      // retrieve position within whole of list

      final View v = getChildAt(pos);
      final long qid = adapter.getItemId(firstpos + pos);

      if (qid == id) {
        return v;
      }
    } // end view iteration loop
    return null;
  }

  public IndexableListView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setupScrolling(context);
  }

  public void disableSectionMode() {
    // Does nothing unless the adapter implements EditModeControl, and then restores the
    // fast-scroll state saved on entry.
    if (getAdapter() != null && getAdapter() instanceof EditModeControl) {
      sectionMode = false;
      ((EditModeControl) getAdapter()).exitEditMode();
      setFastScrollEnabled(savedFastScroll);
    }
  }

  /**
   * Switches the adapter into edit mode and disables the fast scroller.
   * 
   * @return true if the adapter supports edit mode
   */
  public boolean enableSectionMode() {
    if (getAdapter() != null && getAdapter() instanceof EditModeControl) {
      sectionMode = true;
      // Saved before the scroller is switched off; read afterwards, it would always be false.
      savedFastScroll = isFastScrollEnabled();
      setFastScrollEnabled(false);
      ((EditModeControl) getAdapter()).enterEditMode(this);
      return true;
    }
    return false;
  }

  /**
   * Update the neighbor ids stored in prevItemId and nextItemId
   * 
   * @param centerItemId
   *          id of the item whose neighbors are looked up
   */
  private void updateNeighbors(final long centerItemId) {
    // Neighbours are taken by position, one above and one below, and are refreshed after every
    // swap and every change in the visible range.
    final int index = getPositionForItemId(centerItemId);

    final ListAdapter adapter = getAdapter();

    prevItemId = adapter.getItemId(index - 1);
    nextItemId = adapter.getItemId(index + 1);
  }

  public int getPositionForItemId(final long itemId) {
    final View item = findViewByItemId(itemId);
    // Also -1 when the item exists in the adapter but is not currently visible.
    if (item == null) {
      return -1;
    }

    return getPositionForView(item);
  }

  // asks the adapter to swap the two items

  private boolean canMove(final int origPos, final int targetPos) {

    @SuppressWarnings({ "cast", "deprecation" })
    EditModeControl adapter = (EditModeControl) getAdapter();

    // The adapter's answer decides whether the drag slides on or is marked as a mismatch.
    return adapter.swapItems(origPos, targetPos);

  }

  // check if it is time to swap items
  @SuppressWarnings("deprecation")
  private void scheduleSlide() {

    // moveTo is the drag image's current top. E.g. original top 300, offset 0, movement 70 gives
    // 370, which passes a next item whose top is 360, so the items move down.
    final int movePixels = touchY - downY;
    final int moveTo = originalRect.top + scrollOffset + movePixels;

    final View nextView = findViewByItemId(nextItemId);
    final View activeView = findViewByItemId(activeItemId);
    final View prevView = findViewByItemId(prevItemId);

    final boolean moveDown = (nextView != null) && (moveTo > nextView.getTop());
    final boolean moveUp = (prevView != null) && (moveTo < prevView.getTop());

    if (moveDown || moveUp) {

      final long alias = moveDown ? nextItemId : prevItemId;
      final View swapAlias = moveDown ? nextView : prevView;

      final int origIndex = getPositionForView(activeView);

      // The neighbour went out of view, so the neighbours are looked up again and the swap waits
      // for the next move.
      if (swapAlias == null) {
        updateNeighbors(activeItemId);
        return;
      }
      final int targetIndex = getPositionForView(swapAlias);

      // only proceed if target is within same section and the adapter
      // accepts the swap
      final boolean mismatch = (touchSection >= 0
          && touchSection != ((SectionIndexer) getAdapter()).getSectionForPosition(targetIndex))
          || !canMove(origIndex, targetIndex);
      // On a mismatch downY is left unchanged, so movement keeps adding up and the red overlay
      // stays until a later swap is accepted.
      if (mismatch) {
        highlightMismatch = true;
        return;
      } else {
        highlightMismatch = false;
      }

      // The movement up to here is carried into scrollOffset by the PreDrawSlide.
      downY = touchY;

      // Captured before the adapter's change is laid out; it becomes the slide's start position.
      final int compressTop = swapAlias.getTop();

      updateNeighbors(activeItemId);

      final ViewTreeObserver observer = getViewTreeObserver();
      // Deferred to the next pre-draw so the animation measures positions after the swap has been
      // laid out.
      slideAnimation = new PreDrawSlide(observer, alias, movePixels, compressTop);
      observer.addOnPreDrawListener(slideAnimation);

    }

  }

  // routine for scrolling area, if dragRect reaches top or bottom border of
  // viewport
  public boolean scrollIfNeeded(final Rect dragRect) {
    // dragRect is in list coordinates. It scrolls up when its top reaches 0 or above and content
    // is scrolled away, and down when its bottom reaches the view's height and more content lies
    // below.
    final int offset = this.computeVerticalScrollOffset();
    final int viewHeight = this.getHeight();
    final int extent = this.computeVerticalScrollExtent();
    final int range = this.computeVerticalScrollRange();
    final int ypos = dragRect.top;
    final int hChange = dragRect.height();

    if (ypos <= 0 && offset > 0) {
      // the scroll is done in the next cycle
      post(new Runnable() {
        @Override
        public void run() {
          smoothScrollBy(-edgeScrollStep, 0);
        }

      });
      return true;
    } else if (ypos + hChange >= viewHeight && offset + extent < range) {
      // the scroll is done in the next cycle

      post(new Runnable() {
        @Override
        public void run() {
          smoothScrollBy(edgeScrollStep, 0);
        }

      });
      return true;
    } else {
      return false;
    }

  }

  /**
   * Starts a drag for the item under the touch, with coordinates taken from the raw screen
   * position.
   */
  @Override
  public void onItemTouch(final View v, final MotionEvent event) {

    scrollOffset = 0;

    final int[] location = new int[2];
    getLocationOnScreen(location);

    // Converts raw screen coordinates into this list's own, e.g. raw y 500 with the list at screen
    // y 120 gives 380.
    downX = (int) event.getRawX() - location[0];
    downY = (int) event.getRawY() - location[1];
    pointerId = event.getPointerId(0);

    final int listIndex = pointToPosition(downX, downY);

    // here we remove the offset of the viewport: positions are absolute
    // values over the total viewport!

    final int visFirst = getFirstVisiblePosition();
    // Adapter position minus the first visible position is the child index, e.g. position 12 with
    // first visible 10 is child 2.
    final int vIndex = listIndex - visFirst;

    if (getAdapter() instanceof SectionIndexer) {
      touchSection = ((SectionIndexer) getAdapter()).getSectionForPosition(listIndex);
    } else {
      touchSection = -1;
    }

    final View target = getChildAt(vIndex);

    activeItemId = getAdapter().getItemId(listIndex);

    dragImage = createDragDrawable(target);

    highlightMismatch = false;
    dragging = true;

    // Neighbours must be known before the first move, since scheduleSlide compares against their
    // tops.
    updateNeighbors(activeItemId);
  }

}

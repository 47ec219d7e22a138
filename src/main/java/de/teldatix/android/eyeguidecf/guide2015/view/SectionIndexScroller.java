/*
 * Draws a fading section index strip along the right edge of a ListView and lets the user drag on
 * it to jump to a section. The owning list must pass size changes to setBounds, drawing to draw
 * and touches to onTouchEvent. setBounds must run before draw or containsPoint, because
 * indexBounds is null until then. A four-state machine is driven by setState and a Handler that
 * ticks every 10 ms, easing progress toward 1 or 0. That progress scales the alpha of the strip.
 * Sections come from the adapter only when it implements SectionIndexer.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

final class SectionIndexScroller {
    /** Scroller states */
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_SHOWING = 1;
    private static final int STATE_SHOWN = 2;
    private static final int STATE_HIDING = 3;
    
    private final float density;
    private final float scaledDensity;
    /**
     * Widest label width rounded, plus 8 px.
     */
    private final float indexWidth;
    private final float margin;
    private final float padding;
    
    private RectF indexBounds;
    /**
     * Integer rectangle enclosing indexBounds, so a fade tick redraws only the strip instead of
     * the whole list.
     */
    private Rect dirtyRect;
    
    private int viewWidth;
    private int viewHeight;
    
    private int state = STATE_HIDDEN;
    /**
     * -1 means no section is being dragged; draw shows the large centered overlay only when this
     * is 0 or more.
     */
    private int selectedIndex = -1;
    /**
     * Fade factor from 0 (invisible) to 1 (fully shown).
     */
    private float progress;
    private float textWidth;
    private boolean dragging = false;
    private ListView listView = null;
    private SectionIndexer sectionIndexer = null;
    private SectionItem[] sections = null;
    
    /** Animates the fading and hides the index after some time of inactivity */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch (state) {
                case STATE_SHOWING:
                    // Each tick closes 20% of the remaining gap, so the remaining gap is 0.8^n
                    // after n ticks. It drops below 0.1 after 11 ticks (0.8^11 ≈ 0.086), and
                    // progress then snaps to 1. The tick scheduled below then finds STATE_SHOWN
                    // and starts hiding.
                    progress += (1.0f-progress)*.2;
                    if (progress > .9) {
                        progress = 1.0f;
                        setState(STATE_SHOWN);
                    }
                    if (dirtyRect != null) {
                        listView.invalidate(dirtyRect);
                    } else {
                        listView.invalidate();
                    }
                    scheduleTick(10);
                    break;
                
                case STATE_SHOWN:
                    setState(STATE_HIDING);
                    break;
                
                case STATE_HIDING:
                    // This mirrors the fade-in: 0.8^n falls under 0.1 after 11 ticks. Once the
                    // state is HIDDEN, the next tick matches no case, so ticking stops.
                    progress -= progress*.2;
                    if (progress < .1) {
                        progress = 0.0f;
                        setState(STATE_HIDDEN);
                    }
                    if (dirtyRect != null) {
                        listView.invalidate(dirtyRect);
                    } else {
                        listView.invalidate();
                    }
                    scheduleTick(10);
                    break;
            }
        }
    };
    
    public SectionIndexScroller(Context context, ListView listView) {
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        this.listView = listView;
        
        // Sections must be loaded before measuring, because indexWidth depends on the widest
        // label.
        setAdapter(listView.getAdapter());
        
        measureSections();
        indexWidth = Math.round(textWidth)+8;
        padding = 10*density;
        margin = 5*density;
    }
    
    /**
     * The width starts at the width of "aaaa" at 12 sp and widens to fit any longer label.
     */
    private void measureSections() {
        Paint textPaint = new Paint();
        textPaint.setTextSize(12*scaledDensity);
        
        textWidth = textPaint.measureText("aaaa");
        if (sections != null && sections.length > 0) {
            for (SectionItem section : sections) {
                String label = section.getLabel();
                if (textPaint.measureText(label) > textWidth) {
                    textWidth = textPaint.measureText(label);
                }
            }
        }
    }
    
    /**
     * Only a fully shown strip starts hiding; the other states are left alone.
     */
    public void hide() {
        if (state == STATE_SHOWN) {
            setState(STATE_HIDING);
        }
    }
    
    public void show() {
        if (state == STATE_HIDDEN) {
            setState(STATE_SHOWING);
        } else if (state == STATE_HIDING) {
            setState(STATE_HIDING);
        }
    }
    
    public void draw(Canvas canvas) {
        // A hidden strip draws nothing; the other states draw with alpha scaled by progress.
        if (state == STATE_HIDDEN) {
            return;
        }
        
        // background
        Paint indexBackground = new Paint();
        indexBackground.setColor(Color.BLACK);
        indexBackground.setAlpha((int)(64*progress));
        indexBackground.setAntiAlias(true);
        canvas.drawRoundRect(indexBounds, 5*density, 5*density, indexBackground);
        
        if (sections != null && sections.length > 0) {
            // display currently selected section text
            if (selectedIndex >= 0) {
                Paint selectedIndexBackground = new Paint();
                selectedIndexBackground.setColor(Color.BLACK);
                selectedIndexBackground.setAlpha(96);
                selectedIndexBackground.setAntiAlias(true);
                selectedIndexBackground.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));
                
                Paint selectedIndexPaint = new Paint();
                selectedIndexPaint.setColor(Color.WHITE);
                selectedIndexPaint.setAntiAlias(true);
                selectedIndexPaint.setTextSize(50*scaledDensity);
                String selectedIndexDisplayText = sections[selectedIndex].getDisplayText();
                float selectedIndexPaintWidth = selectedIndexPaint.measureText(selectedIndexDisplayText);
                float selectedIndexHeight = selectedIndexPaint.descent()-selectedIndexPaint.ascent();
                selectedIndexHeight += 2.0F * margin;
                float selectedIndexWidth = selectedIndexPaintWidth + 2.0F * margin;
                // The box width is raised to at least its height, so a one-character section gets
                // a square box rather than a narrow one.
                if (selectedIndexWidth < selectedIndexHeight) selectedIndexWidth = selectedIndexHeight;
                RectF selectedIndexBounds = new RectF((viewWidth-selectedIndexWidth)/2.0F,
                ((viewHeight-selectedIndexHeight)/2.0F),
                ((viewWidth-selectedIndexWidth)/2.0F)+selectedIndexWidth,
                ((viewHeight-selectedIndexHeight)/2.0F)+selectedIndexHeight);
                canvas.drawRoundRect(selectedIndexBounds, 5*density, 5*density, selectedIndexBackground);
                canvas.drawText(selectedIndexDisplayText, selectedIndexBounds.left+(selectedIndexWidth-selectedIndexPaintWidth)/2.0F-1.0F, selectedIndexBounds.top+margin-selectedIndexPaint.ascent()+1.0F, selectedIndexPaint);
            }
            
            Paint indexPaint = new Paint();
            indexPaint.setColor(Color.WHITE);
            indexPaint.setAlpha((int)(255*progress));
            indexPaint.setAntiAlias(true);
            indexPaint.setTextSize(12*scaledDensity);
            
            // The strip height minus top and bottom padding is split evenly among sections. Each
            // label is centered vertically within its slot and horizontally within indexWidth.
            float sectionHeight = (indexBounds.height()-2*padding)/sections.length;
            float paddingTop = (sectionHeight-(indexPaint.descent()-indexPaint.ascent()))/2;
            
            for (int i = 0; i < sections.length; i++) {
                String label = sections[i].getLabel();
                float x = (indexWidth-indexPaint.measureText(label))/2;
                float y = padding+i*sectionHeight+paddingTop-indexPaint.ascent();
                canvas.drawText(label, indexBounds.left+x, indexBounds.top+y, indexPaint);
            }
        }
    }
    
    public int getState() {
        return state;
    }
    
    /**
     * Returns true to consume touches that start on a visible strip. A down anywhere else only
     * wakes the strip and returns false, so the list still scrolls.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A hidden strip cannot be grabbed; the first touch only starts the fade-in.
                if (state != STATE_HIDDEN && sectionIndexer != null && containsPoint(ev.getX(), ev.getY())) {
                    setState(STATE_SHOWN);
                    
                    dragging = true;
                    selectedIndex = sectionAt(ev.getY());
                    listView.setSelection(sectionIndexer.getPositionForSection(selectedIndex));
                    return true;
                }
                
                if (state == STATE_HIDING) {
                    setState(STATE_SHOWN);
                }
                if (state == STATE_HIDDEN) {
                    setState(STATE_SHOWING);
                }
                return false;
            
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    if (containsPoint(ev.getX(), ev.getY())) {
                        selectedIndex = sectionAt(ev.getY());
                        listView.setSelection(sectionIndexer.getPositionForSection(selectedIndex));
                    }
                    return true;
                }
                break;
            
            // Releasing clears the overlay, and a fully shown strip goes to HIDING, which starts
            // fading after 1 s.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    selectedIndex = -1;
                }
                if (state == STATE_SHOWN) {
                    setState(STATE_HIDING);
                }
                break;
        }
        return false;
    }
    
    /**
     * The strip sits padding in from the right edge, starts at 3 × padding from the top and ends
     * padding above the bottom.
     */
    public void setBounds(int width, int height, int oldWidth, int oldHeight) {
        viewWidth = width;
        viewHeight = height;
        
        indexBounds = new RectF(
        width-padding-indexWidth,
        3*padding,
        width-padding,
        height-padding);
        dirtyRect = new Rect();
        indexBounds.roundOut(dirtyRect);
    }
    
    /**
     * Accepts sections given as String[] or SectionItem[]; any other section type clears them. A
     * non-SectionIndexer adapter leaves the earlier indexer and sections in place.
     */
    public void setAdapter(Adapter adapter) {
        if (adapter instanceof SectionIndexer) {
            sectionIndexer = (SectionIndexer) adapter;
            Object[] sectionsTmp = sectionIndexer.getSections();
            if (sectionsTmp instanceof String[])
                sections = SectionItem.fromLabels((String[]) sectionsTmp);
            else if (sectionsTmp instanceof SectionItem[])
                sections = (SectionItem[]) sectionsTmp;
            else
                sections = null;
        }
    }
    
    /**
     * Values outside HIDDEN..HIDING are ignored.
     */
    private void setState(int state) {
        if (state < STATE_HIDDEN || state > STATE_HIDING) {
            return;
        }
        this.state = state;
        switch (this.state) {
            case STATE_HIDDEN:
                // Cancel any fade effect
                handler.removeMessages(0);
                break;
            
            case STATE_SHOWING:
                // Start to fade in
                progress = 0.0f;
                scheduleTick(0);
                break;
            
            case STATE_SHOWN:
                // Cancel any fade effect
                progress = 1.0f;
                handler.removeMessages(0);
                break;
            
            case STATE_HIDING:
                // Start to fade out after one second
                progress = 1.0f;
                scheduleTick(1000);
                break;
        }
    }
    
    /**
     * Any x at or right of the strip's left edge counts as inside, with y checked against the
     * strip's top and bottom.
     */
    public boolean containsPoint(float x, float y) {
        if (x >= indexBounds.left && y >= indexBounds.top && y <= indexBounds.top+indexBounds.height()) {
            return true;
        }
        return false;
    }
    
    /**
     * Example: top 30, height 400, padding 10 and 10 sections give slots of 38. So y = 100 gives
     * (100 − 30 − 10) / 38 ≈ 1.58, which is section 1. A y inside the top or bottom padding clamps
     * to the first or last section.
     */
    private int sectionAt(float y) {
        if (sections == null || sections.length == 0) {
            return 0;
        }
        
        if (y < indexBounds.top+padding)
            return 0;
        else if (y >= indexBounds.top+indexBounds.height()-padding)
            return sections.length-1;
        else
            return (int)((y-indexBounds.top-padding)/((indexBounds.height()-2*padding)/(sections.length)));
    }
    
    private void scheduleTick(long delay) {
        // Clearing first replaces any pending tick, so the delay is counted from this call.
        handler.removeMessages(0);
        handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis()+delay);
    }
}

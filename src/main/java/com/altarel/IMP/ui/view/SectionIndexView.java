/*
 * Draws the titles in equal bands down its height, measuring its width from the widest title.
 * Visibility runs through shownFraction, which sets a negative translation. changeVisibility
 * animates or jumps it, and changeVisibilityDelayed posts the same change for later. A touch shows
 * the index at once, scrolls the table and highlights the touched entry. Releasing the finger
 * schedules an animated hide after two seconds, which a new touch cancels.
 */
package com.altarel.IMP.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The fast-scroll strip of a TableView: a column of section titles (chapters among them) at the
 * table's right edge. The table lays it out just past its right edge; shown, it slides in by its
 * own width. Touching a title scrolls the table to that title's position; the title of the
 * section in view is highlighted.
 */
public class SectionIndexView extends View {

    /**
     * One title of the index: the table position it starts at and how many positions it spans.
     */
    public static class SectionIndexEntry {
        public String title;
        public int position;
        /**
         * OnDraw treats a length below 1 as 1, so an entry always covers its own position.
         */
        public int length;
        public boolean isChapter;
    }

    private TableView tableView;
    private List<SectionIndexEntry> entries = new ArrayList<SectionIndexEntry>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int sectionTextColor = Color.WHITE;
    private int sectionHighlightColor = Color.BLUE;
    private float sectionTextSize = 18;
    private int sectionSpacing = 18;
    private int chapterTextColor = Color.WHITE;
    private int chapterHighlightColor = Color.BLUE;
    private float chapterTextSize = 18;
    private int chapterSpacing = 18;
    /**
     * Starts at -1, before any position has been set.
     */
    private int currentPosition = -1;
    /**
     * Runs from 0, hidden at the table's edge, to 1, fully slid in.
     */
    private float shownFraction;
    private ValueAnimator animator;
    /**
     * Reads the pending fields when it runs, so the values of the latest changeVisibilityDelayed
     * call are the ones applied.
     */
    private final Runnable pendingChange = new Runnable() {
        @Override
        public void run() {
            changeVisibility(pendingVisibility, pendingAnimate);
        }
    };
    private int pendingVisibility;
    private boolean pendingAnimate;

    public SectionIndexView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    public void setIndexEntries(List<SectionIndexEntry> entries) {
        // The caller's list is kept, not copied. Null becomes an empty list, so the loops below
        // need no null check.
        this.entries = entries != null ? entries : new ArrayList<SectionIndexEntry>();
        // A layout is needed because the measured width depends on the widest title.
        requestLayout();
        invalidate();
    }

    public List<SectionIndexEntry> getIndexEntries() {
        return entries;
    }

    public int getSectionTextColor() { return sectionTextColor; }
    public void setSectionTextColor(int color) { sectionTextColor = color; invalidate(); }
    public int getSectionHighlightColor() { return sectionHighlightColor; }
    public void setSectionHighlightColor(int color) { sectionHighlightColor = color; invalidate(); }
    public float getSectionTextSize() { return sectionTextSize; }
    /**
     * Sizes and spacings change the measured size and need a layout. The color setters only
     * redraw.
     */
    public void setSectionTextSize(float size) { sectionTextSize = size; requestLayout(); }
    public int getSectionSpacing() { return sectionSpacing; }
    public void setSectionSpacing(int spacing) { sectionSpacing = spacing; requestLayout(); }
    public int getChapterTextColor() { return chapterTextColor; }
    public void setChapterTextColor(int color) { chapterTextColor = color; invalidate(); }
    public int getChapterHighlightColor() { return chapterHighlightColor; }
    public void setChapterHighlightColor(int color) { chapterHighlightColor = color; invalidate(); }
    public float getChapterTextSize() { return chapterTextSize; }
    public void setChapterTextSize(float size) { chapterTextSize = size; requestLayout(); }
    public int getChapterSpacing() { return chapterSpacing; }
    public void setChapterSpacing(int spacing) { chapterSpacing = spacing; requestLayout(); }

    /**
     * Highlights the entries whose span holds the given table position.
     */
    public void setCurrentPosition(int position) {
        if (currentPosition != position) {
            currentPosition = position;
            invalidate();
        }
    }

    /**
     * Shows (slides in) or hides (slides out) the index, animated or at once. A pending delayed
     * change is dropped.
     */
    public void changeVisibility(int visibility, boolean animate) {
        // Drops a delayed change, such as the hide posted on touch-up, so it cannot undo this one
        // later.
        removeCallbacks(pendingChange);
        if (animator != null) {
            // Only one animator drives the translation. The new one starts from the current
            // shownFraction, so reversing mid-slide continues from where the view is.
            animator.cancel();
            animator = null;
        }
        final boolean show = visibility == VISIBLE;
        if (show) {
            // Made visible before sliding in so the slide can be seen. A hide only changes
            // visibility at its end.
            setVisibility(VISIBLE);
        }
        if (!animate) {
            setShownFraction(show ? 1.f : 0.f);
            if (!show) {
                setVisibility(visibility);
            }
            return;
        }
        final int finalVisibility = visibility;
        animator = ValueAnimator.ofFloat(shownFraction, show ? 1.f : 0.f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setShownFraction((Float)animation.getAnimatedValue());
                // The last frame applies GONE or INVISIBLE. A cancelled hide never gets here, and
                // the next change sets the state.
                if (animation.getAnimatedFraction() >= 1.f && !show) {
                    setVisibility(finalVisibility);
                }
            }
        });
        animator.start();
    }

    /**
     * Changes the visibility after delay milliseconds (at once for 0); a later call replaces an
     * earlier pending one.
     */
    public void changeVisibilityDelayed(int visibility, boolean animate, long delay) {
        removeCallbacks(pendingChange);
        // A zero or negative delay applies the change at once.
        if (delay <= 0) {
            changeVisibility(visibility, animate);
            return;
        }
        pendingVisibility = visibility;
        pendingAnimate = animate;
        postDelayed(pendingChange, delay);
    }

    private void setShownFraction(float fraction) {
        shownFraction = fraction;
        // Moves left by the shown share of the width: a 40 px wide index at fraction 0.5 sits 20
        // px in.
        setTranslationX(-fraction * getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The translation depends on the width, so it is reapplied when the size changes.
        setShownFraction(shownFraction);
    }

    private float textSize(SectionIndexEntry entry) {
        return entry.isChapter ? chapterTextSize : sectionTextSize;
    }

    private int spacing(SectionIndexEntry entry) {
        return entry.isChapter ? chapterSpacing : sectionSpacing;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float width = 0;
        for (SectionIndexEntry entry : entries) {
            paint.setTextSize(textSize(entry));
            width = Math.max(width, paint.measureText(entry.title != null ? entry.title : ""));
        }
        int w = getPaddingLeft() + (int)Math.ceil(width) + getPaddingRight();
        // Only an unspecified height uses the content height. Exact and at-most specs both take
        // the spec size.
        int h = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? getContentHeight() : MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(resolveSize(w, widthSpec), h);
    }

    private int getContentHeight() {
        int h = getPaddingTop() + getPaddingBottom();
        for (SectionIndexEntry entry : entries) {
            // Text sizes are truncated to int. Two entries of size 18 with spacing 18 and no
            // padding need 72 px.
            h += (int)textSize(entry) + spacing(entry);
        }
        return h;
    }

    /**
     * The entries are spread evenly over the height, each in a band of equal size.
     */
    private float getBandHeight() {
        int count = entries.size();
        // Example: 400 px of content height and 20 entries give bands of 20 px.
        return count == 0 ? 0 : (getHeight() - getPaddingTop() - getPaddingBottom()) / (float)count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float band = getBandHeight();
        // The paint is center-aligned, so x is the middle of the padded area.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.f;
        float y = getPaddingTop();
        // When the bands are too small for every title, titles are skipped so the drawn ones keep
        // their size and spacing.
        float lastBottom = -Float.MAX_VALUE;
        for (SectionIndexEntry entry : entries) {
            float size = textSize(entry);
            float top = y + (band - size) / 2.f;
            // An entry is current when currentPosition lies in position up to position + length -
            // 1; more than one entry can match.
            boolean current = currentPosition >= entry.position && currentPosition < entry.position + Math.max(entry.length, 1);
            // Example: bands of 12 with size 18 and spacing 18. Entry 0 has top -3 and blocks up
            // to 33, so entries 1 and 2 (tops 9 and 21) are skipped and entry 3 (top 33) is drawn.
            // A current entry is always drawn, even overlapping.
            if (top >= lastBottom || current) {
                paint.setTextSize(size);
                // The paint is shared, so bold and color are set again for every drawn entry.
                paint.setFakeBoldText(entry.isChapter);
                if (entry.isChapter) {
                    paint.setColor(current ? chapterHighlightColor : chapterTextColor);
                } else {
                    paint.setColor(current ? sectionHighlightColor : sectionTextColor);
                }
                canvas.drawText(entry.title != null ? entry.title : "", x, top + size, paint);
                lastBottom = top + size + spacing(entry);
            }
            y += band;
        }
    }

    /**
     * The entry under a y coordinate, clamped to the first and last entries; null without entries.
     */
    SectionIndexEntry getEntryAt(float y) {
        int count = entries.size();
        float band = getBandHeight();
        if (count == 0 || band <= 0) {
            return null;
        }
        // Example: padding 0, bands of 20 and y = 45 give index 2. Touches above or below the
        // strip clamp to the first or last entry.
        int index = (int)((y - getPaddingTop()) / band);
        return entries.get(Math.max(0, Math.min(count - 1, index)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consumed when hidden or empty, so the touch goes to other views. A view still
        // sliding out is VISIBLE and takes touches.
        if (getVisibility() != VISIBLE || entries.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Any touch shows the index fully at once, which also cancels a pending hide.
                changeVisibility(VISIBLE, false);
                SectionIndexEntry entry = getEntryAt(event.getY());
                if (entry != null && tableView != null) {
                    tableView.stopScroll();
                    tableView.scrollToPosition(entry.position, 0);
                    // Highlights the touched entry right away, without waiting for the table.
                    setCurrentPosition(entry.position);
                }
                // Keeps the parent from taking over the drag as a scroll of its own.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Another touch within two seconds cancels this hide through changeVisibility.
                changeVisibilityDelayed(GONE, true, 2000);
                return true;
        }
        return false;
    }
}

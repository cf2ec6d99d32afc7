package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sectioned list with sticky section headers, an optional table header view,
 * a section index for fast scrolling and drag and drop support.
 */
public final class TableView extends ViewGroup implements AbsListView.OnScrollListener, AbsListView.RecyclerListener {
    // the android:scrollbars flag values; View's own constants are not public
    private static final int SCROLLBARS_HORIZONTAL = 0x100;
    private static final int SCROLLBARS_VERTICAL = 0x200;
    private boolean fastScrollingEnabled;
    private DataSource dataSource;
    private View tableHeaderView;
    private TableListView listView;
    private TableAdapter adapter;
    private boolean headerLayoutPending;
    
    // scroll direction: 0 - not scrolling, 1 - up, 2 - down
    private int scrollDirection = 0;

    // last scroll position
    private int lastFirstVisible = -1;
    private int lastTop = -1;
    private int tableHeaderDeltaY;
    private int tableHeaderHeight;
    private boolean headerHidden;
    private Animator headerAnimator;

    private Runnable requestLayoutRunnable = new Runnable() {

        @Override
        public void run() {
            // The flag is cleared before requesting layout, so a request made during that layout
            // can schedule another pass.
            headerLayoutPending = false;
            requestLayout();
        }
        
    };

    private MotionEvent lastEvent;
    
    // drag and drop
    private DragDelegate dragDelegate;
    private Handler handler;
    private PointF touchPoint;
    private PointF dragPosition;
    private DragInfo dragInfo;
    private Bitmap dragBitmap;
    private boolean dragEnabled;
    private boolean dragPending;
    private DragState dragState = DragState.DRAG_NONE;
    private int dragHeight;
    private int dragOffsetX;
    private int dragOffsetY;
    private int edgeScrollStep;
    private AutoScroller autoScroller;
    private int[] screenLocation;

    // sticky header
    private View stickyHeader;
    private int stickyHeaderHeight;
    private int stickyHeaderTop;
    private int stickyHeaderOffset;
    private int stickySection;
    private int stickySectionEnd;
    private boolean needsRefresh;
    private int currentSection;

    // section index
    private SectionIndexView sectionIndexView;
    
    // padding
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    
    private boolean clipToPadding;
    private int sectionIndexMarginTop;
    private int sectionIndexMarginBottom;


    /**
     * ScrollPosition objects are used for storing and/or restoring position of
     * scrolling in the table view. To get current scroll position, call
     * getScrollPosition(); to restore position, set it with
     * setScrollPosition(ScrollPosition position).
     */
    public static final class ScrollPosition {
        public int position;
        public int offset;
    }
    
    /**
     * An empty scroll position, which indicates a scrolling to first row.
     */
    public static final ScrollPosition EMPTY_POSITION = new ScrollPosition();

    public interface DataSource {

        /**
         * Gets the number of sections.
         */
        int getNumberOfSections();

        /**
         * Returns whether a given section has a header.
         */
        boolean hasHeaderForSection(int section);
        
        /**
         * Gets the number of rows in a given section.
         */
        int getNumberOfRowsForSection(int section);

        /**
         * Prepares a view that was moved to the scrap heap for reuse.
         */
        void prepareViewForReuse(View view);

        /**
         * Creates, populates, and returns a row view at a given section and
         * position.
         */
        View getRowView(int section, int row, View reuseView, ViewGroup parent);

        /**
         * Gets the number of different view types used for rows.
         */
        int getRowViewTypeCount();
        
        /**
         * Gets the view type for item at a given section and position
         */
        int getRowViewType(int section, int position);

        /**
         * Gets the number of different view types used for headers.
         */
        int getSectionHeaderViewTypeCount();
        
        /**
         * Creates, populates, and returns a header view for a given section.
         * 
         * @param section
         *            The section for which to create the header.
         * @return The header view for a given section.
         */
        View getSectionHeaderView(int section, View reuseView, ViewGroup parent);
        
        /**
         * Gets the view type for item at a given section
         */
        int getSectionHeaderViewType(int position);

        /**
         * Gets the section index entries for fast scrolling. Each entry must define the
         * section and row # at which the title of the entry starts.
         * @return The section index entries: for each entry a string value (index character)
         *  and the section & row #. Return null if don't want the index to appear.
         */
        List<IndexEntry> getSectionIndexEntries();
    }

    /**
     * An index entry is used by the TableView to display index for fast scrolling.
     */
    public static final class IndexEntry {
        public String title;    // shown in the index
        public int section;     // starting section for this title
        public int row;         // starting row for the section 
        public boolean isChapter;
    }
    
    /**
     * A delegate implements these methods in order to receive drag & drop
     * events from TableView.
     */
    public static interface DragDelegate {

        /**
         * Queries the delegate to check if a drag action is allowed at a specified row.
         * 
         * @param tableView The table view initiating the action.
         * @param row The row in the table view where a drag is started.
         * @param cell The row view in the table view where a drag is started.
         * @param point The coordinates of the touch action, in screen coordinates.
         * @return true if a drag action should be started, otherwise false.
         */
        boolean canStartDrag(TableView tableView, int row, View cell, PointF point);
        
        /**
         * Creates a drag image for a given row in TableView. If the returned
         * bitmap is null, the drag is cancelled and onDragCancelled is called.
         * 
         * @param tableView The table view (drag source).
         * @param row The row for which to create a drag image.
         * @return The drag image, or null if no drag should be started.
         */
        Bitmap createDragImage(TableView tableView, int row, View cell, PointF point);

        
        /**
         * Called when a drag is cancelled. The table view will hide the drag
         * image afterwards.
         * 
         * @param tableView    The table view which was used to initiate a drag.
         * @param point        The current touch coordinates in screen.
         */
        void onDragCancelled(TableView tableView, PointF point);
        
        
        /**
         * Called when an active drag was dropped (lifted).
         * 
         * @param tableView The table view (drag source).
         * @param row       The row under the current touch position.
         * @param cell      The row view under the current touch position.
         * @param point     The current touch coordinates.
         */
        void onDragDropped(TableView tableView, int row, View cell, PointF point);

        /**
         * Called when an active drag moves over a table view.
         * 
         * @param tableView The table view (drag source).
         * @param row       The row under the current touch position.
         * @param cell      The row view under the current touch position.
         * @param point     The current touch coordinates.
         */
        void onDragMoved(TableView tableView, int row, View cell, PointF point);

        /**
         * Called while an active drag moves over a table view due to scrolling.
         * 
         * @param tableView The table view (drag source).
         * @param row       The row under the current touch position.
         * @param cell      The row view under the current touch position.
         * @param point     The current touch coordinates.
         */
        void onDragScrolled(TableView tableView, int row, View cell, PointF point);
    }

    /**
     * Creates a TableView from XML with a default style.
     *
     * @param context Context in which this control is created.
     * @param attrs Attribute set for this control. Can be null if no attributes are used.
     * @param defStyle Default style attribute.
     */
    public TableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Children get focus before this view; this view can also take focus itself.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setWillNotDraw(false);
        
        // The list is the only scrolling part. This view listens to its scroll and recycling
        // events to place the headers and to let the data source prepare scrapped views.
        listView = new TableListView(context);
        listView.setOnScrollListener(this);
        listView.setRecyclerListener(this);
        listView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollingCacheEnabled(false);
        listView.setFastScrollEnabled(false);
        
        listView.setDividerHeight(0);
        listView.setFocusable(true);
        listView.setItemsCanFocus(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);
    
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        // Auto-scroll step in pixels, used by autoScrollForDrag. Example: a density of 2.0 gives
        // 75.
        edgeScrollStep = (int)(150 / context.getResources().getDisplayMetrics().density);
        screenLocation = new int[2];
        
        clipToPadding = true;
        stickySection = -1;
        stickySectionEnd = -1;
        currentSection = -1;

        // add section index view
        sectionIndexView = new SectionIndexView(context);
        sectionIndexView.setVisibility(View.GONE);
        sectionIndexView.setTableView(this);
        addView(sectionIndexView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TableView, 0, 0);
            try {
                int padding = a.getDimensionPixelSize(R.styleable.TableView_android_padding, 0);
                
                paddingLeft = a.getDimensionPixelSize(R.styleable.TableView_android_paddingLeft, padding);
                paddingTop = a.getDimensionPixelSize(R.styleable.TableView_android_paddingTop, padding);
                paddingRight = a.getDimensionPixelSize(R.styleable.TableView_android_paddingRight, padding);
                paddingBottom = a.getDimensionPixelSize(R.styleable.TableView_android_paddingBottom, padding);
                // Goes through the overridden setPadding, so the padding ends up on the list.
                setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                clipToPadding = a.getBoolean(R.styleable.TableView_android_clipToPadding, true);
                // The container always clips; only the list follows the requested setting, so its
                // rows can scroll into the padding.
                super.setClipToPadding(true);
                listView.setClipToPadding(clipToPadding);

                int scrollbars = a.getInt(R.styleable.TableView_android_scrollbars, SCROLLBARS_VERTICAL);
                listView.setVerticalScrollBarEnabled((scrollbars & SCROLLBARS_VERTICAL) != 0);
                listView.setHorizontalScrollBarEnabled((scrollbars & SCROLLBARS_HORIZONTAL) != 0);

                int overScrollMode = a.getInt(R.styleable.TableView_android_overScrollMode, OVER_SCROLL_ALWAYS);
                listView.setOverScrollMode(overScrollMode);
                
                int fadingLength = a.getDimensionPixelSize(R.styleable.TableView_android_fadingEdgeLength, listView.getVerticalFadingEdgeLength());
                listView.setFadingEdgeLength(fadingLength);
                
                // 4096: horizontal fading edge, 8192: vertical fading edge
                int fading = a.getInt(R.styleable.TableView_android_requiresFadingEdge, 0);
                if (fading == 4096) {
                    listView.setVerticalFadingEdgeEnabled(false);
                    listView.setHorizontalFadingEdgeEnabled(true);
                }
                else if (fading == 8192) {
                    listView.setVerticalFadingEdgeEnabled(true);
                    listView.setHorizontalFadingEdgeEnabled(false);
                }
                else {
                    listView.setVerticalFadingEdgeEnabled(false);
                    listView.setHorizontalFadingEdgeEnabled(false);
                }
                
                int cacheColorHint = a.getColor(R.styleable.TableView_android_cacheColorHint, listView.getCacheColorHint());
                listView.setCacheColorHint(cacheColorHint);

                int choiceMode = a.getInt(R.styleable.TableView_android_choiceMode, listView.getChoiceMode());
                listView.setChoiceMode(choiceMode);    
                
                boolean drawSelectorOnTop = a.getBoolean(R.styleable.TableView_android_drawSelectorOnTop, false);
                listView.setDrawSelectorOnTop(drawSelectorOnTop);
                
                boolean fastScrollEnabled = a.getBoolean(R.styleable.TableView_android_fastScrollEnabled, listView.isFastScrollEnabled());
                listView.setFastScrollEnabled(fastScrollEnabled);
                
                boolean fastScrollAlwaysVisible = a.getBoolean(R.styleable.TableView_android_fastScrollAlwaysVisible, listView.isFastScrollAlwaysVisible());
                listView.setFastScrollAlwaysVisible(fastScrollAlwaysVisible);

                int scrollBarStyle = a.getInt(R.styleable.TableView_android_scrollbarStyle, listView.getScrollBarStyle());
                listView.setScrollBarStyle(scrollBarStyle);

                if (a.hasValue(R.styleable.TableView_android_listSelector)) {
                    Drawable selector = a.getDrawable(R.styleable.TableView_android_listSelector);
                    listView.setSelector(selector);
                }
                
                boolean scrollingCache = a.getBoolean(R.styleable.TableView_android_scrollingCache, false);
                listView.setScrollingCacheEnabled(scrollingCache);
                
                int transcriptMode = a.getInt(R.styleable.TableView_android_transcriptMode, AbsListView.TRANSCRIPT_MODE_DISABLED);
                listView.setTranscriptMode(transcriptMode);
                
                sectionIndexMarginTop = a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexMarginsTop, 0);
                sectionIndexMarginBottom = a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexMarginsBottom, 0);

                int sectionIndexPadding = a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPadding, 0);
                sectionIndexView.setPadding(
                        a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingLeft, sectionIndexPadding),
                        a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingTop, sectionIndexPadding),
                        a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingRight, sectionIndexPadding),
                        a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingBottom, sectionIndexPadding));

                int sectionIndexBackground = a.getResourceId(R.styleable.TableView_tableSectionIndexBackground, 0);
                sectionIndexView.setBackgroundResource(sectionIndexBackground);
                
                int sectionIndexColor = a.getColor(R.styleable.TableView_tableSectionIndexSectionFontColor, Color.WHITE);
                sectionIndexView.setSectionTextColor(sectionIndexColor);
                
                sectionIndexColor = a.getColor(R.styleable.TableView_tableSectionIndexSectionHighlightColor, Color.BLUE);
                sectionIndexView.setSectionHighlightColor(sectionIndexColor);

                int sectionFontSize = a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexSectionFontSize, 18);
                sectionIndexView.setSectionTextSize(sectionFontSize);

                int sectionSpacing = a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexSectionSpacing, 18);
                sectionIndexView.setSectionSpacing(sectionSpacing);

                // Chapter text size and spacing fall back to the section values read above; the
                // section size and spacing default to 18 pixels.
                int chapterIndexSize = (int)sectionIndexView.getSectionTextSize();
                int chapterPadding = a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexChapterSpacing, sectionIndexView.getSectionSpacing());

                sectionIndexView.setChapterTextColor(a.getColor(R.styleable.TableView_tableSectionIndexChapterFontColor, sectionIndexView.getSectionTextColor()));
                sectionIndexView.setChapterHighlightColor(a.getColor(R.styleable.TableView_tableSectionIndexChapterHighlightColor, sectionIndexView.getSectionHighlightColor()));
                sectionIndexView.setChapterTextSize(a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexChapterFontSize, chapterIndexSize));
                sectionIndexView.setChapterSpacing(a.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexChapterSpacing, chapterPadding));

            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Creates a table view.
     *
     * @param context Context in which this control is created.
     */
    public TableView(Context context) {
        this(context, null);
    }

    /**
     * Creates a TableView from XML.
     *
     * @param context Context in which this control is created.
     * @param attrs Attribute set for this control. Can be null if no attributes are used.
     */
    public TableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Gets the data source assigned to this table view.
     *
     * @return The data source, or <c>null</c> if none is assigned.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Sets a new data source to be used by this table view.
     * 
     * @param dataSource An object that implements the DataSource interface,
     * or <c>null</c> if no data is expected to be provided by this table view.
     */
    public void setDataSource(DataSource dataSource) {
        // A new adapter is made for every data source, so cached counts and view types start
        // fresh.
        if (dataSource != null) {
            adapter = new TableAdapter(dataSource);
        }
        else {
            adapter = null;
        }

        // Sticky and header state refer to positions in the old data, so they are cleared before
        // the list gets the new adapter.
        cancelHeaderAnimation();
        resetStickyHeader();
        currentSection = -1;
        tableHeaderDeltaY = 0;

        this.dataSource = dataSource;

        listView.setAdapter(adapter);
        updateSectionIndex();

        requestLayout();
    }
    
    /**
     * Sets a new drag & drop delegate to be used by this table view.
     * 
     * @param delegate An object that implements the DragDelegate interface,
     * or <c>null</c>.
     */
    public void setDragAndDropDelegate(DragDelegate delegate) {
        dragDelegate = delegate;
    }
    
    /**
     * Gets the drag & drop delegate assigned to this table view.
     * 
     * @return The drag & drop delegate.
     */
    public DragDelegate getDragAndDropDelegate() {
        return dragDelegate;
    }


    /**
     * Reloads the rows and sections of the table.
     */
    public void reloadData() {
        if (dataSource == null) {
            return;
        }
        
        // Scrolling by zero stops a fling in progress. The sticky header is then rebuilt on the
        // next scroll callback, since header positions may have moved.
        listView.smoothScrollBy(0, 0);
        needsRefresh = true;
        
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        
        updateSectionIndex();
        
        if (isFocused() || listView.isFocused()) {
            focusFirstCell();
        }
    }

    /**
     * Gets an approximate list of all table view cells currently visible on the screen.
     * 
     * @return List of visible cells.
     */
    public List<View> getVisibleTableViewCells() {
        // The sticky header comes first when it is visible. The list children may include the
        // table header placeholder and in-list headers hidden under the sticky copy.
        int count = listView.getChildCount();
        List<View> visibleViews = new ArrayList<View>(count);
        
        if (stickyHeader != null && stickyHeader.getVisibility() == View.VISIBLE) {
            visibleViews.add(stickyHeader);
        }

        for (int i = 0; i < count; i++) {
            visibleViews.add(listView.getChildAt(i));
        }
        
        return visibleViews;
    }
    
    public void setDragAndDropEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setFastScrollingEnabled(boolean enabled) {
        if (fastScrollingEnabled != enabled) {
            fastScrollingEnabled = enabled;
            updateSectionIndex();
        }
    }

    /**
     * Gets a table header view.
     *
     * @return The table header view.
     */
    public View getTableHeaderView() {
        return tableHeaderView;
    }

    /**
     * Sets a table header view. A header view will be shown on top of the list view.
     * It moves out of sight when the table is scrolled down and back in when the
     * table is scrolled up.
     *
     * @param view View to be used as a table header view.
     */
    public void setTableHeaderView(View view) {
        if (tableHeaderView != view) {
            if (tableHeaderView != null) {
                removeView(tableHeaderView);
            }
        
            tableHeaderView = view;
            if (tableHeaderView != null) {
                addView(tableHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                bringChildToFront(tableHeaderView);
            }

            // The placeholder section and the view type count depend on whether a table header
            // exists, so the adapter is rebuilt by setting the data source again.
            DataSource oldDataSource = getDataSource();
            if (oldDataSource != null) {
                setDataSource(null);
                setDataSource(oldDataSource);
                reloadData();
            }
        }
    }

    /**
     * Sets a table header view. A header view will be shown on top of the list view.
     * It moves out of sight when the table is scrolled down and back in when the
     * table is scrolled up.
     *
     * @param resource Resource Id of a header view.
     */
    public void setTableHeaderView(int resource) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View headerView = inflater.inflate(resource, this, false); 
        setTableHeaderView(headerView);
    }
    
    /**
     * Gets the view shown when the list is empty.
     *
     * @return Empty view, or <code>null</code> is none is assigned.
     */
    public View getEmptyView() {
        return listView.getEmptyView();
    }

    /**
     * Sets a view to show if the list is empty.
     *
     * @param emptyView Empty view to be shown.
     */
    public void setEmptyView(View emptyView) {
        listView.setEmptyView(emptyView);
    }
    
    public void setEmptyView(int resid) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View emptyView = inflater.inflate(resid, listView, false);
        setEmptyView(emptyView);
    }

    /**
     * Gets the position for a given row. An adapter position may slightly
     * differ from the row position, since the adapter accounts for section
     * headers as well. This method is used to map section/row pair to an
     * adapter position.
     *
     * @param section The section index to index into.
     * @param row The row index to index into.
     * @return Adapter position for the given section and row.
     */
    public final int getPositionForRow(int section, int row) {
        // Returns 0 when no data source is set.
        if (dataSource != null) {
            return adapter.getAdapterPosition(section, row);
        }
        
        return 0;
    }
    
    /**
     * Scrolls to the top of the table view.
     */
    public final void scrollToTop() {
        listView.setSelection(0);
    }
    
    /**
     * Gets the current scroll position of the table view.
     *
     * @return Scroll position. An {@link com.altarel.IMP.ui.view.TableView.ScrollPosition}
     *         object provides scroll position information.
     */
    public ScrollPosition getScrollPosition() {
        // offset is the top of the first child, negative when it is partly scrolled off.
        // setScrollPosition passes both values back to setSelectionFromTop.
        ScrollPosition pos = new ScrollPosition();
        
        int firstVisible = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        int top = view != null ? view.getTop() : 0;
        
        pos.position = firstVisible;
        pos.offset = top;
        
        return pos;
    }
    
    public void setScrollPosition(ScrollPosition position) {
        if (position != null) {
            scrollToPosition(position.position, position.offset);
        }
    }
    
    /**
     * Scrolls to a given position in the table view.
     * 
     * @param position The position of the view in the adapter.
     * @param y The distance from the top edge of the list at which the view should be placed.
     */
    public void scrollToPosition(int position, int y) {
        scrollToPositionFromTop(position, y, 0);
    }
    
    /**
     * Scrolls to a given position in the table view.
     * 
     * @param position The position of the view in the adapter.
     * @param y The distance from the top edge of the list at which the view should be placed.
     * @param animateMilliseconds The duration of a scroll animation.
     * If 0, an instant scroll will be performed.
     */
    @SuppressLint("NewApi")
    public void scrollToPositionFromTop(int position, int y, int animateMilliseconds) {
        // A positive duration scrolls smoothly; any other value jumps at once.
        if (animateMilliseconds > 0) {
            listView.smoothScrollToPositionFromTop(position, y, animateMilliseconds);
        }
        else {
            listView.setSelectionFromTop(position, y);
        }
    }

    /**
     * Stops a scroll that is in progress.
     */
    public void stopScroll() {
        // Scrolling by zero stops a fling in progress.
        listView.smoothScrollBy(0, 0);
    }

    /**
     * Returns if a vertical scrollbar is enabled.
     *
     * @return True if a vertical scrollbar is enabled, otherwise false.
     */
    @Override
    public boolean isVerticalScrollBarEnabled() {
        return listView.isVerticalScrollBarEnabled();
    }
    
    /**
     * Returns if a horizontal scrollbar is enabled.
     *
     *  @return True if a horizontal scrollbar is enabled, otherwise false.
     */
    @Override
    public boolean isHorizontalScrollBarEnabled() {
        return listView.isHorizontalScrollBarEnabled();
    }
    
    /**
     * Enables or disables a vertical scrollbars.
     *
     * @param enabled <code>True</code> if a vertical scrollbar is to be enabled,
     * otherwise <code>false</code>.
     */
    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        listView.setVerticalScrollBarEnabled(enabled);
    }
    
    /**
     * Enables or disables a horizontal scrollbar.
     *
     * @param enabled <code>True</code> if a horizontal scrollbar is to be enabled,
     * otherwise <code>false</code>.
     */
    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        listView.setHorizontalScrollBarEnabled(enabled);
    }
    
    /**
     * Gets the first visible row in the table.
     * @return The index of the first visible row in table.
     */
    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    /**
     * Gets the last visible row in the table.
     * @return The index of the last visible row in table.
     */
    public int getLastVisiblePosition() {
        return listView.getLastVisiblePosition();
    }
    
    /**
     * Sets a callback for a context menu that will trigger when a user
     * performs a long click action on an item in a list.
     * 
     * @param l The callback listener.
     */
    @Override
    public void setOnCreateContextMenuListener(
            android.view.View.OnCreateContextMenuListener l) {
        listView.setOnCreateContextMenuListener(l);
    }
    
    @Override
    public boolean showContextMenu() {
        return listView.showContextMenu();
    }

    /**
     * Sets whether the list inside the table view clips its children to its padding.
     * @param clipToPadding
     */
    @Override
    public void setClipToPadding(boolean clipToPadding) {
        // listView is null if this runs before the constructor has created it.
        if (listView != null) {
            listView.setClipToPadding(clipToPadding);
        }
        this.clipToPadding = clipToPadding;
    }

    /**
     * Padding moves to the list so rows scroll under it, while this view keeps zero padding. The
     * getters below return the stored values instead. listView can be null when this runs during
     * construction.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        
        if (listView != null) {
            listView.setPadding(left, top, right, bottom);
        }
        
        super.setPadding(0, 0, 0, 0);
        requestLayout();
    }

    /**
     * Gets the padding value from left side 
     * @return Padding value
     */
    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    /**
     * Gets the padding value from top side 
     * @return Padding value
     */
    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    /**
     * Gets the padding value from right side 
     * @return Padding value
     */
    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    /**
     * Gets the padding value from bottom side 
     * @return Padding value
     */
    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    @Override
    public void setScrollBarStyle(int style) {
        listView.setScrollBarStyle(style);
    }

    @Override
    public int getScrollBarStyle() {
        return listView.getScrollBarStyle();
    }

    private boolean shouldShowSectionIndex() {
        if (fastScrollingEnabled) {
            List<IndexEntry> indexEntries = dataSource != null ? dataSource.getSectionIndexEntries() : null;
            return indexEntries != null && !indexEntries.isEmpty();
        }
        
        return false;
    }
    
    /**
     * Entries are shown only when fast scrolling is on and the data source returns a non-empty
     * list. Otherwise the index is hidden at once and emptied.
     */
    private void updateSectionIndex() {
        if (shouldShowSectionIndex()) {
            List<IndexEntry> indexEntries = dataSource != null ? dataSource.getSectionIndexEntries() : null;
            buildSectionIndex(indexEntries);
        }
        else {
            fadeSectionIndex(false, false);
            sectionIndexView.setIndexEntries(null);
        }
    }
    
    /**
     * Each entry spans the positions up to the next entry. A chapter's length is then widened to
     * reach the next chapter, and the last chapter reaches the end of the last entry. Example: a
     * chapter at 0, an entry at 5 with length 7, a chapter at 12 and an entry at 15 with length 4
     * give the first chapter length 12 and the second 15 + 4 - 12 = 7.
     */
    private void buildSectionIndex(List<IndexEntry> entries) {
        int count = entries.size();
        ArrayList<SectionIndexView.SectionIndexEntry> sectionEntries = new ArrayList<SectionIndexView.SectionIndexEntry>(count);
        SectionIndexView.SectionIndexEntry lastChapterEntry = null;
        
        for (int index = 0; index < count; index++) {
            IndexEntry entry = entries.get(index);
            IndexEntry next = index + 1 < count ? entries.get(index + 1) : null;
            SectionIndexView.SectionIndexEntry sectionEntry = createSectionIndexEntry(entry, next);
            sectionEntries.add(sectionEntry);
            
            if (sectionEntry.isChapter) {
                if (lastChapterEntry != null) {
                    lastChapterEntry.length = sectionEntry.position - lastChapterEntry.position;
                }
                lastChapterEntry = sectionEntry;
            }
        }
        
        if (lastChapterEntry != null) {
            SectionIndexView.SectionIndexEntry lastEntry = sectionEntries.get(count - 1);
            // When the last entry is itself a chapter, its length already runs to the end of the
            // list.
            if (lastEntry != lastChapterEntry) {
                lastChapterEntry.length = lastEntry.position + lastEntry.length - lastChapterEntry.position;
            }
        }
        
        sectionIndexView.setIndexEntries(sectionEntries);
    }
    
    /**
     * Index entries name data source sections, so the placeholder section is added back when a
     * table header exists. The last entry runs to the adapter count. A negative length is clamped
     * to 0.
     */
    private SectionIndexView.SectionIndexEntry createSectionIndexEntry(IndexEntry entry, IndexEntry next) {
        SectionIndexView.SectionIndexEntry sectionEntry = new SectionIndexView.SectionIndexEntry();
        
        int sectionOffset = tableHeaderView != null ? 1 : 0;
        int position = adapter.getAdapterPosition(entry.section + sectionOffset, entry.row);
        int nextPosition = next != null ? adapter.getAdapterPosition(next.section + sectionOffset, next.row) : adapter.getCount();
        sectionEntry.title = entry.title;
        sectionEntry.position = position;
        sectionEntry.length = Math.max(nextPosition - position, 0);
        sectionEntry.isChapter = entry.isChapter;
        
        return sectionEntry;
    }
    
    /**
     * Shows the index only when there are entries to show.
     */
    void setSectionIndexVisible(boolean value) {
        if (shouldShowSectionIndex()) {
            sectionIndexView.changeVisibility(View.VISIBLE, value);
        }
    }

    void fadeSectionIndex(boolean fade, boolean animate) {
        sectionIndexView.changeVisibilityDelayed(View.GONE, fade, animate ? 2000 : 0);
    }

    /**
     * Acts only on TV devices. It is posted so it runs after the current call returns. Focus goes
     * to the first child that accepts it, else to the list, else to this view.
     */
    private void focusFirstCell() {
        if (!DeviceClassifier.getInstance().isTv()) {
            return;
        }
        
        post(new Runnable() {
            
            @Override
            public void run() {
                if (listView.getChildCount() == 0) {
                    return;
                }
                
                int count = listView.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = listView.getChildAt(i);
                    if (view.requestFocus(View.FOCUS_RIGHT)) {
                        listView.setSelection(listView.getFirstVisiblePosition() + i);
                        return;
                    }
                }
                
                if (!listView.requestFocus()) {
                    requestFocus();
                }
            }
        });
    }
    
    /**
     * Only the list's state is saved. The container's own state must be the empty state, or this
     * throws.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        
        if (superState != View.BaseSavedState.EMPTY_STATE) {
            throw new IllegalStateException("Handling non empty state of parent class is not implemented");
        }
        
        return listView.onSaveInstanceState();
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The parcel came from the list, so the superclass gets the empty state and the list gets
        // the real one.
        super.onRestoreInstanceState(View.BaseSavedState.EMPTY_STATE);
        listView.onRestoreInstanceState(state);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return listView.canScrollVertically(direction);
    }
    
    /**
     * DRAG_WILL_COMPLETE marks a drag whose end has been reported to the delegate but not yet
     * cleaned up by endDrag.
     */
    private enum DragState {
        DRAG_NONE,
        DRAG_IN_PROGRESS,
        DRAG_WILL_COMPLETE
    }
    
    /**
     * Posted to the list for each auto-scroll step. A duration of 0 moves the list by
     * scrollDistance at once.
     */
    private static final class AutoScroller implements Runnable {
        private TableListView listView;
        private int scrollDistance;
        
        public AutoScroller(TableListView listView) {
            this.listView = listView;
        }
        
        public void setScrollDistance(int distance) {
            this.scrollDistance = distance;
        }
        
        @Override
        public void run() {
            listView.smoothScrollBy(scrollDistance, 0);
        }
    }
    
    /**
     * A drag target is valid only when the row view, its adapter position and the touch point are
     * all set. clear returns it to the invalid state.
     */
    private static final class DragInfo {
        View view;
        int position;
        PointF point;
        
        public boolean isValid() {
            return view != null && position != -1 && point != null;
        }
        
        public void clear() {
            view = null;
            position = -1;
            point = null;
        }
    }
    
    /**
     * Adapter that flattens sections into one list of positions. Each section takes its row count
     * plus one position for its header, if it has one. When a table header view is set, an extra
     * section 0 with a single placeholder row goes in front and every data source section moves up
     * by one. The helpers below undo that shift before calling the data source.
     */
    private final class TableAdapter extends BaseAdapter {
        private DataSource dataSource;
        private int cachedCount = -1;
        private SectionInfo[] sections;
        private int rowViewTypeCount = -1;
        private int sectionHeaderViewTypeCount = -1;

        public TableAdapter(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public void notifyDataSetChanged() {
            cachedCount = -1;
            sections = null;
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            cachedCount = -1;
            sections = null;
            super.notifyDataSetInvalidated();
        }

        /**
         * Rebuilds the sections cache after a notify call has cleared it. The position helpers
         * below read sections directly, so they may only run after getCount has rebuilt it.
         * Example: a section with a header and 3 rows, then a headerless section with 2 rows,
         * gives rowCounts 4 and 2 and a count of 6.
         */
        @Override
        public int getCount() {
            if (cachedCount < 0) {
                int sectionCount = getSectionCount();
                cachedCount = 0;
                sections = new SectionInfo[sectionCount];
                
                for (int i = 0; i < sectionCount; i++) {
                    int rowCount = getRowCountForSection(i);
                    boolean hasHeader = sectionHasHeader(i);
                    
                    if (hasHeader) {
                        // Reserve 1 row for the header.
                        rowCount++;
                    }
                    
                    sections[i] = new SectionInfo();
                    sections[i].rowCount = rowCount;
                    sections[i].hasHeader = hasHeader;
                    
                    cachedCount += rowCount;
                }
            }

            return cachedCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = null;
            int section = getSectionForPosition(position);
            int tag = -1;
            
            if (convertView != null) {
                Object viewTag = convertView.getTag(R.id.tv_view_type);
                if (viewTag instanceof Integer) {
                    tag = (Integer)viewTag;
                }
            }
            
            if (isHeaderPosition(position)) {
                if (sectionHasHeader(section)) {
                    // Header view types come after all row types, so both share one type space
                    // without clashing. rowViewTypeCount is read as a field here and holds its
                    // real value only once getViewTypeCount has run.
                    int viewType = rowViewTypeCount + getSectionHeaderType(section);
                    // A recycled view is reused only when its stored type tag matches, so the data
                    // source never gets a view of another type.
                    View source = viewType == tag ? convertView : null;
                    resultView = getSectionHeaderViewAt(section, source, parent);
                    
                    if (resultView != null) {
                        // stickySection holds the adapter position of the header that is copied
                        // into the floating sticky header. Its in-list copy stays invisible, so it
                        // keeps its space but is not drawn twice.
                        if (position == stickySection) {
                            resultView.setVisibility(View.INVISIBLE);
                        }
                        else {
                            resultView.setVisibility(View.VISIBLE);
                        }
                        
                        resultView.setTag(R.id.tv_view_type, viewType);
                    }
                }
            }
            else {
                int row = getRowInSection(position);
                int viewType = getRowType(section, row);
                View source = viewType == tag ? convertView : null;
                resultView = getRowViewAt(section, row, source, parent);
                
                if (resultView != null) {
                    resultView.setTag(R.id.tv_view_type, viewType);
                }
            }
            
            return resultView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header positions can't be clicked or selected. areAllItemsEnabled returns false, so
            // the list asks this method for each position.
            return !isHeaderPosition(position);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            int section = getSectionForPosition(position); 
            if (isHeaderPosition(position)) {
                return rowViewTypeCount + getSectionHeaderType(section);
            }
            else {
                int row = getRowInSection(position);
                return getRowType(section, row);
            }
        }
        
        @Override
        public final int getViewTypeCount() {
            return getRowTypeCount() + getHeaderTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }
        
        /**
         * Sums the sizes of the sections before the given one, so the result is that section's
         * first position. Sections past the end are not counted, so a section number that is too
         * large yields the total count.
         */
        public int getPositionForSection(int section) {
            int count = sections.length;
            int position = 0;
            
            for (int i = 0; i < Math.min(count, section); i++) {
                int rowCount = sections[i].rowCount;
                position += rowCount;
            }
            
            return position;
        }

        public int getSectionSize(int section) {
            return sections[section].rowCount;
        }
        
        /**
         * Row -1 yields the first position of the section, which is the header position when the
         * section has one. Example with rowCounts 4 (header plus 3 rows) and 2 (no header):
         * section 0 row 0 maps to 1, and section 1 row 1 maps to 4 + 1 = 5.
         */
        public int getAdapterPosition(int section, int row) {
            int position = getPositionForSection(section);
            
            if (row > -1) {
                SectionInfo info = sections[section];
                if (info.hasHeader) {
                    position += 1 + row;
                }
                else {
                    position += row;
                }
            }
            
            return position;
        }
        
        /**
         * Walks the cumulative row counts until they pass the position. With rowCounts 4 and 2,
         * positions 0 to 3 give section 0 and positions 4 and 5 give section 1.
         */
        public int getSectionForPosition(int position) {
            int sectionCount = sections.length;
            int sectionStart = 0;
            int section = 0;
            
            for (section = 0; sectionStart <= position && section <= sectionCount; section++) {
                sectionStart += sections[section].rowCount;
            }
            
            return section - 1;
        }
        
        /**
         * Example with rowCounts 4 (with header) and 2: position 2 gives row 1 of section 0, and
         * position 5 gives row 1 of section 1. A header position gives -1.
         */
        public int getRowInSection(int position) {
            int section = getSectionForPosition(position);
            int positionForSection = getPositionForSection(section); 
            int row = position - positionForSection;
            
            if (sections[section].hasHeader) {
                return row - 1;
            }
            
            return row;
        }
        
        /**
         * True only at the first position of a section that has a header.
         */
        public boolean isHeaderPosition(int position) {
            int section = getSectionForPosition(position);
            return sections[section].hasHeader && getPositionForSection(section) == position;
        }
        
        private int getSectionCount() {
            int sections = dataSource.getNumberOfSections(); 
            return tableHeaderView != null ? sections + 1 : sections;
        }
        
        private int getRowCountForSection(int section) {
            if (tableHeaderView == null) {
                return dataSource.getNumberOfRowsForSection(section);
            }
            else if (section > 0) {
                return dataSource.getNumberOfRowsForSection(section - 1);
            }
            else {
                return 1;
            }
        }
        
        private View getRowViewAt(int section, int row, View view, ViewGroup parent) {
            if (tableHeaderView == null) {
                return dataSource.getRowView(section, row, view, parent); 
            }
            else if (section > 0) {
                return dataSource.getRowView(section - 1, row, view, parent);
            }
            else {
                // Placeholder row that reserves room for the table header view, which is drawn on
                // top of the list. Its height is set only when the placeholder is first created,
                // so a recycled placeholder keeps its old height.
                if (view == null) {
                    view = new GridRowView(parent.getContext());
                    view.setPadding(0, 0, 0, 0);
                    view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, tableHeaderHeight, 0));
                }
                
                return view;
            }
        }
        
        private boolean sectionHasHeader(int section) {
            if (tableHeaderView == null) {
                return dataSource.hasHeaderForSection(section);
            }
            else if (section > 0) {
                return dataSource.hasHeaderForSection(section - 1);
            }
            else {
                return false;
            }
        }
        
        private View getSectionHeaderViewAt(int section, View view, ViewGroup parent) {
            if (tableHeaderView == null) {
                return dataSource.getSectionHeaderView(section, view, parent);
            }
            else if (section > 0) {
                return dataSource.getSectionHeaderView(section - 1, view, parent);
            }
            else {
                return null;
            }
        }
        
        /**
         * Cached for the life of this adapter; notify calls don't reset it. With a table header,
         * one extra type is reserved for the placeholder row. Example: 3 data source row types
         * give types 0 to 2 for rows and 3 for the placeholder.
         */
        private int getRowTypeCount() {
            if (rowViewTypeCount < 0) {
                rowViewTypeCount = dataSource.getRowViewTypeCount();
                if (tableHeaderView != null) {
                    rowViewTypeCount += 1;
                }
            }
            
            return rowViewTypeCount;
        }
        
        private int getHeaderTypeCount() {
            if (sectionHeaderViewTypeCount < 0) {
                sectionHeaderViewTypeCount = dataSource.getSectionHeaderViewTypeCount();
            }
            
            return sectionHeaderViewTypeCount;
        }
        
        private int getRowType(int section, int row) {
            if (tableHeaderView == null) {
                return dataSource.getRowViewType(section, row);
            }
            else if (section > 0) {
                return dataSource.getRowViewType(section - 1, row);
            }
            else {
                // The placeholder uses the extra type reserved in getRowTypeCount, the last row
                // type.
                return rowViewTypeCount - 1;
            }
        }
        
        private int getSectionHeaderType(int section) {
            return dataSource.getSectionHeaderViewType(tableHeaderView != null ? section - 1 : section);
        }
    }
    
    /**
     * rowCount includes the header position when hasHeader is set.
     */
    private final class SectionInfo {
        public int rowCount;
        public boolean hasHeader;
    }

    /**
     * The inner list that receives touch input. It adds a long-press drag gesture on top of normal
     * scrolling and decides when to show or fade the section index. Its touchPoint field shadows
     * the outer one: it holds the view-local point of the down event, while the outer field holds
     * raw screen coordinates during a drag.
     */
    private final class TableListView extends ListView {
        private PointF touchPoint;
        private float lastMoveY;
        private float downY;
        private float currentY;
        private float flingVelocity;
        private int maxFlingVelocity;
        private VelocityTracker velocityTracker;
        
        public TableListView(Context context) {
            super(context);
            
            initialize(context);
       }
        
        private void initialize(Context context) {
            lastMoveY = Float.NaN;
            currentY = Float.NaN;
            touchPoint = new PointF();
            
            ViewConfiguration config = ViewConfiguration.get(context);
            maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        }
        
        private void ensureVelocityTracker() {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
        }

        private void releaseVelocityTracker() {
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        /**
         * With drag enabled, a down event arms a 400 ms long press. Moving more than 28 pixels on
         * either axis, lifting or cancelling disarms it, or cancels a drag that has already
         * started. Once the long press has fired, dragPending makes the next intercepted event
         * return true, so the list claims the gesture and later events reach onTouchEvent.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (!dragEnabled || dragDelegate == null) {
                return super.onInterceptTouchEvent(event);
            }
            
            // Kept for the delayed startDrag and for drag updates triggered by scrolling, which
            // have no event of their own.
            setLastEvent(event);
            boolean result = false;
            
            switch (event.getActionMasked()) {
                    
                case MotionEvent.ACTION_DOWN: {
                        touchPoint.x = event.getX();
                        touchPoint.y = event.getY();
                        scheduleLongPress();
                    }
                    break;
                    
                case MotionEvent.ACTION_MOVE: {
                        float deltaX = Math.abs(event.getX() - touchPoint.x);
                        float deltaY = Math.abs(event.getY() - touchPoint.y);
                        
                        if (deltaX > 28 || deltaY > 28) {
                            if (dragState == DragState.DRAG_IN_PROGRESS) {
                                onDragCancelled(lastEvent);
                                endDrag();
                            }
                            else {
                                cancelPendingDrag();
                            }
                        }
                    }
                    break;
    
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                        if (dragState == DragState.DRAG_IN_PROGRESS) {
                            onDragCancelled(lastEvent);
                            endDrag();
                        }
                        else {
                            cancelPendingDrag();
                        }
                    }
                    break;
            }
            
            if (dragPending) {
                result = true;
            }

            // Without a fired long press no drag is under way, so any leftover state is cleared
            // here.
            if (!dragPending) {
                dragState = DragState.DRAG_NONE;
            }
            
            // dragPending claims only a single intercept.
            dragPending = false;
            return result || super.onInterceptTouchEvent(event);
        }
    
        /**
         * Tracks vertical movement to drive the section index and passes moves and lifts to an
         * active drag. currentY and lastMoveY are NaN while no touch is in progress.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) {
                return isClickable() || isLongClickable();
            }
            
            setLastEvent(event);

            boolean result = false;
            ensureVelocityTracker();
            velocityTracker.addMovement(event);
            
            switch (event.getActionMasked()) {
                
                case MotionEvent.ACTION_DOWN: {
                    currentY = event.getY();
                    downY = lastMoveY = currentY;
                }
                break;
                
                case MotionEvent.ACTION_MOVE: {
                    // A move may arrive before any down was recorded here. Seeding from it makes
                    // the first delta zero.
                    if (Float.isNaN(currentY)) {
                        currentY = event.getY();
                    }
                    
                    lastMoveY = currentY;
                    currentY = event.getY();

                    // Velocity is in pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocityY = Math.abs(velocityTracker.getYVelocity());
                    float move = currentY - lastMoveY;
                    
                    // Slow drags under 1000 pixels per second, and pulls past the first or last
                    // position, fade the index out at once.
                    if ((Math.abs(move) > 0.0f && velocityY < 1000) || 
                            (this.getFirstVisiblePosition() == 0 && move > 0.0f) || 
                            (this.getLastVisiblePosition() == adapter.getCount() - 1 && move < 0.0f)) {
                        fadeSectionIndex(true, false);
                    }
                    
                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        updateDrag(event);
                        result = true;
                    }
                }
                break;
                
                case MotionEvent.ACTION_UP: {
                    if (velocityTracker != null) {
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        flingVelocity = Math.abs(velocityTracker.getYVelocity());
                    }
                    else {
                        flingVelocity = 0;
                    }
                    
                    float move = currentY - downY;
                    // The index appears on a fling of more than 20 pixels at over 9250 pixels per
                    // second. It does not appear when the first position shows and the finger
                    // moves down, or when the last position shows and the finger moves up. Because
                    // the velocity is capped at maxFlingVelocity, this happens only where that cap
                    // is above 9250.
                    if (Math.abs(move) > 20 && flingVelocity > 9250 &&
                            (this.getFirstVisiblePosition() != 0 || !(move > 0.0f)) &&
                            (this.getLastVisiblePosition() != adapter.getCount() - 1 || !(move < 0.0f))) {
                        
                        setSectionIndexVisible(true);
                    }

                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        // onDragDropped sets the state to DRAG_WILL_COMPLETE, so the shared cancel
                        // branch below does not also report a cancel.
                        onDragDropped(event);
                        result = true;
                    }
                }
                // fall through: a lifted touch ends the gesture like a cancel
                
                case MotionEvent.ACTION_CANCEL: {
                    releaseVelocityTracker();
                    currentY = Float.NaN;
                    lastMoveY = Float.NaN;
                    
                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        onDragCancelled(event);
                        result = true;
                    }
                    
                    // Runs on every lift or cancel, and also disarms a long press that has not
                    // fired yet.
                    endDrag();
                }
                break;
            }
            
            if (result) {
                return true;
            }
            else if (super.onTouchEvent(event)) {
                return true;
            }
            else {
                return false;
            }
        }
        
        /**
         * Row links and the screen origin are refreshed only while no drag is running, so a drag
         * keeps the values it started with.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            
            if (dragEnabled && dragDelegate != null && dragState != DragState.DRAG_IN_PROGRESS) {
                linkRowViews();
                // listView sits at (0,0) inside this view, so its screen location also serves as
                // this view's origin when raw touch coordinates are converted.
                getLocationOnScreen(screenLocation);
            }
        }
        
        /**
         * Chains the visible children in screen order through previous and next links. Every
         * child, section headers included, must be a GridRowView while drag and drop is enabled;
         * otherwise the cast throws.
         */
        private void linkRowViews() {
            if (!dragEnabled || dragDelegate == null) {
                return;
            }
            
            GridRowView previous = null;
            GridRowView current = null;
            
            int count = getChildCount();
            if (count != 0) {
                current = (GridRowView)getChildAt(0);
                current.setPreviousRow(null);
                current.setNextRow(null);
                previous = current;
                
                for (int i = 1; i < count; i++) {
                    current = (GridRowView)getChildAt(i);
                    previous.setNextRow(current);
                    current.setPreviousRow(previous);
                    current.setNextRow(null);
                    previous = current;
                }
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Reports this class name, so accessibility services see the table instead of a plain
     * ViewGroup.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(TableView.class.getName());
    }
    
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TableView.class.getName());
    }

    /**
     * Lets the data source reset a row or header view before the list reuses it.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        if (dataSource != null) {
            dataSource.prepareViewForReuse(view);
        }
    }
    
    private void measureHeader() {
        if (stickyHeader != null) {
            // The sticky header spans the list's content width and takes the height it wants.
            int width = listView.getMeasuredWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
            width = Math.max(width, 0);
            
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measureChild(stickyHeader, widthSpec, heightSpec);
        }
    }
    
    /**
     * The drag image is drawn after the children, so it floats above the list, the headers and the
     * section index.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        
        if (dragState == DragState.DRAG_IN_PROGRESS) {
            canvas.drawBitmap(dragBitmap, dragPosition.x, dragPosition.y, null);
        }
    }

    /**
     * The event is unused; the delegate gets the last touch point in screen coordinates. The state
     * is set before the call so the end of the gesture is not reported twice.
     */
    private void onDragCancelled(MotionEvent event) {
        dragState = DragState.DRAG_WILL_COMPLETE;
        dragDelegate.onDragCancelled(this, dragInfo.point);
    }

    private void onDragDropped(MotionEvent event) {
        dragState = DragState.DRAG_WILL_COMPLETE;
        dragDelegate.onDragDropped(this, dragInfo.position, dragInfo.view, dragInfo.point);
    }
    
    /**
     * Runs after the delegate has been told of a drop or cancel. The drag bitmap is recycled here,
     * so a delegate must not keep using the image it returned from createDragImage. A pending long
     * press is always cancelled; the rest is cleaned up only when a drag state was set.
     */
    private void endDrag() {
        cancelPendingDrag();
        
        if (dragState != DragState.DRAG_NONE) {
            dragState = DragState.DRAG_NONE;
            
            if (dragBitmap != null) {
                dragBitmap.recycle();
                dragBitmap = null;
            }
            
            if (dragInfo != null) {
                dragInfo.clear();
                dragInfo = null;
            }
            
            touchPoint = null;
            dragPosition = null;
            invalidate();
        }
    }
    
    /**
     * While the image overhangs an edge, the list auto-scrolls and onDragMoved is skipped. The
     * scroll path reports onDragScrolled instead.
     */
    private void updateDrag(MotionEvent event) {
        updateDragPosition(event);
        if (!autoScrollForDrag()) {
            dragDelegate.onDragMoved(this, dragInfo.position, dragInfo.view, dragInfo.point);
        }
        
        invalidate();
    }
    
    /**
     * Scrolls when the drag image crosses the top or bottom edge of the list and the list can
     * still move that way. The step grows with the overhang, measured in half image heights.
     * Example: edgeScrollStep 75 and dragOffsetY 40, with the image 20 pixels above the top, give
     * a step of 37 pixels upwards.
     */
    private boolean autoScrollForDrag() {
        float dragTop = dragPosition.y;
        float dragBottom = dragPosition.y + dragHeight;
        
        int listTop = listView.getTop();
        int listBottom = listView.getBottom();
        
        if (dragTop < listTop) {
            if (listView.canScrollVertically(-1)) {
                int step = (int)(((float)listTop - dragTop) / (float)dragOffsetY * edgeScrollStep);
                autoScroller.setScrollDistance(-step);
                listView.post(autoScroller);
                return true;
            }
        }
        else if (dragBottom > listBottom) {
            if (listView.canScrollVertically(1)) {
                int step = (int)((dragBottom - (float)listBottom) / (float)dragOffsetY * edgeScrollStep);
                autoScroller.setScrollDistance(step);
                listView.post(autoScroller);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * The handler and autoScroller are created together on the first arm. The handler is cleared
     * once the long press fires, so a later cancelPendingDrag leaves autoScroller in place for the
     * drag that follows.
     */
    protected final void scheduleLongPress() {
        if (handler == null) {
            handler = new Handler();
            autoScroller = new AutoScroller(listView);
        }

        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                try {
                    startDrag(lastEvent);
                }
                finally {
                    // In finally, so a throwing delegate still leaves no stale handler behind.
                    handler = null;
                }
            }
            
        }, 400);
    }

    private void setLastEvent(MotionEvent event) {
        if (lastEvent != null) {
            lastEvent.recycle();
        }
        lastEvent = MotionEvent.obtain(event);
    }

    /**
     * Drops a long press still waiting on the handler. A drag already in progress keeps running.
     */
    protected final void cancelPendingDrag() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            autoScroller = null;
        }
        
        dragPending = false;
    }
    
    /**
     * Runs when the long press fires. dragPending is set first so the next intercepted event
     * claims the gesture; every refusal path below goes through endDrag, which clears it again.
     */
    private void startDrag(MotionEvent event) {
        dragPending = true;

        touchPoint = new PointF();
        dragInfo = new DragInfo();
        dragPosition = new PointF();
        updateDragPosition(event);
        
        findDragTarget(touchPoint, dragInfo);
        if (dragInfo.isValid()) {
            if (dragDelegate.canStartDrag(this, dragInfo.position, dragInfo.view, dragInfo.point)) {
                dragBitmap = dragDelegate.createDragImage(this, dragInfo.position, dragInfo.view, dragInfo.point);
                
                if (dragBitmap != null) {
                    dragState = DragState.DRAG_IN_PROGRESS;

                    // The image is centered on the touch point. Example: a 200x80 image gives
                    // offsets 100 and 40, so a touch at raw (500, 900) over a list at screen (0,
                    // 100) draws the image at (400, 760).
                    dragHeight = dragBitmap.getHeight();
                    dragOffsetX = dragBitmap.getWidth() / 2;
                    dragOffsetY = dragHeight / 2;

                    dragPosition.x = touchPoint.x - screenLocation[0] - dragOffsetX;
                    dragPosition.y = touchPoint.y - screenLocation[1] - dragOffsetY;
                    invalidate();

                }
                else {
                    // A null image cancels the drag, and the delegate is told, as the interface
                    // states.
                    dragDelegate.onDragCancelled(this, dragInfo.point);
                    endDrag();
                }
            }
            else {
                endDrag();
            }
        }
        else {
            endDrag();
        }
    }
    
    /**
     * Raw coordinates are screen based. Subtracting the list's screen location and the image
     * offsets gives the image's top left corner in this view. The drag target is then looked up
     * again for the new point.
     */
    private void updateDragPosition(MotionEvent event) {
        touchPoint.x = event.getRawX();
        touchPoint.y = event.getRawY();

        dragPosition.x = touchPoint.x - screenLocation[0] - dragOffsetX;
        dragPosition.y = touchPoint.y - screenLocation[1] - dragOffsetY;

        findDragTarget(touchPoint, dragInfo);
    }
    
    /**
     * info.point refers to the same PointF as touchPoint, so it follows later moves. The position
     * is an adapter position: the first visible position plus the child index. If no child is hit,
     * the info is cleared and isValid returns false.
     */
    private void findDragTarget(PointF point, DragInfo info) {
        View targetView = null;
        int targetPosition = -1;
        
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = listView.getChildAt(i);
            if (ViewUtils.isPointInView(view, point.x, point.y)) {
                targetPosition = getFirstVisiblePosition() + i;
                targetView = view;
                break;
            }
        }
        
        if (targetPosition != -1) {
            info.view = targetView;
            info.position = targetPosition;
            info.point = point;
        }
        else {
            info.clear();
        }
    }

    /**
     * The list decides this view's size. The table header gets the full width and at most the
     * list's height; the index gets at most the full size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the list view first.
        measureChild(listView, widthMeasureSpec, heightMeasureSpec);
        
        // Compute a suitable measured state.
        int childState = listView.getMeasuredState();
        childState = combineMeasuredStates(0, childState);
        
        int width = Math.max(0, listView.getMeasuredWidth());
        int height = Math.max(0, listView.getMeasuredHeight());
        int minHeight = getSuggestedMinimumHeight();
        height = Math.max(height, minHeight);
        int minWidth = getSuggestedMinimumWidth();
        width = Math.max(width, minWidth);

        if (tableHeaderView != null) { 
            int headerWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int headerHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            measureChild(tableHeaderView, headerWidthSpec, headerHeightSpec);
        }

        measureHeader();
        
        int indexWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int indexHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        measureChild(sectionIndexView, indexWidthSpec, indexHeightSpec);
        
        // Report our final dimensions.
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, childState),
                resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }
    
    /**
     * All children overlap. The list covers the whole view from (0,0). The table header sits over
     * its top at paddingTop plus tableHeaderDeltaY, which is zero or negative. The sticky header
     * sits just below the table header's current bottom, shifted up by stickyHeaderOffset while
     * the next section pushes it out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = 0, height = 0;
        int paddingLeft = this.paddingLeft;
        int paddingTop = this.paddingTop;
        int paddingRight = this.paddingRight;
        int paddingBottom = this.paddingBottom;
        
        // Layout list view first.
        width = listView.getMeasuredWidth();
        height = listView.getMeasuredHeight();
        listView.layout(0, 0, width, height);
        
        // Layout table header view (if any).
        if (tableHeaderView != null) {
            tableHeaderHeight = tableHeaderView.getMeasuredHeight();
            tableHeaderView.layout(0, paddingTop + tableHeaderDeltaY, width,
                    tableHeaderDeltaY + paddingTop + tableHeaderHeight);
            // Example: paddingTop 0, header height 120 and a header half hidden at deltaY -60 put
            // the sticky header's top at 60.
            stickyHeaderTop = tableHeaderDeltaY + tableHeaderHeight + paddingTop;
        }
        else {
            tableHeaderHeight = 0;
            stickyHeaderTop = paddingTop;
        }
        
        // Layout sticky header, if needed.
        if (stickyHeader != null) {
            stickyHeaderHeight = stickyHeader.getMeasuredHeight();
            stickyHeader.layout(paddingLeft, stickyHeaderTop + stickyHeaderOffset,
                    width - paddingRight, stickyHeaderTop + stickyHeaderOffset + stickyHeaderHeight);
        }

        // Layout section index.
        int sectionWidth = sectionIndexView.getMeasuredWidth();
        int sectionLeft = width;
        // The index starts below the full table header height plus its margin, however far the
        // header is shifted.
        int sectionTop = paddingTop + tableHeaderHeight + sectionIndexMarginTop;
        int sectionBottom = height - paddingBottom - sectionIndexMarginBottom;
        int sectionRight = sectionLeft + sectionWidth;
        sectionIndexView.layout(sectionLeft, sectionTop, sectionRight, sectionBottom);
    }
    
    /**
     * Merges layout requests from scroll callbacks into one posted requestLayout.
     */
    private void scheduleHeaderLayout() {
        if (!headerLayoutPending) {
            headerLayoutPending = true;
            post(requestLayoutRunnable);
        }
    }
    
    /**
     * Maps an adapter position to its child view. Returns null when the position is off screen,
     * which includes -1.
     */
    private View getVisibleChildForPosition(int position) {
        int visibleStart = listView.getFirstVisiblePosition();
        int visibleChild = position - visibleStart;
        int count = listView.getChildCount();
        
        if (visibleChild < 0 || visibleChild >= count) {
            return null;
        }
        else {
            return listView.getChildAt(visibleChild);
        }
    }
    
    /**
     * stickySection is read before it is cleared, so the in-list header it hid is made visible
     * again.
     */
    private void resetStickyHeader() {
        if (stickyHeader != null) {
            stickyHeader.setVisibility(View.GONE);
        }
        
        View previousVisibleView = getVisibleChildForPosition(stickySection);
        if (previousVisibleView != null) {
            previousVisibleView.setVisibility(View.VISIBLE);
        }
        
        stickySection = -1;
        stickySectionEnd = -1;
        stickyHeaderOffset = 0;
    }
    
    /**
     * Called with the adapter position of the section's header. The previous header is shown in
     * the list again and the new one is hidden there. A fresh header view is built without a reuse
     * view and added to this view. stickySectionEnd is the section's last position; for example, a
     * header at 10 with rowCount 4 (header plus 3 rows) gives 13.
     */
    private void updateStickyHeader(int position, int section) {
        if (stickySection != -1) {
            View previousVisibleView = getVisibleChildForPosition(stickySection);
            if (previousVisibleView != null) {
                previousVisibleView.setVisibility(View.VISIBLE);
            }
        }

        stickySection = position;
        int rowCount = adapter.getSectionSize(section);
        stickySectionEnd = position + rowCount - 1;

        View newVisibleView = getVisibleChildForPosition(position);
        if (newVisibleView != null) {
            newVisibleView.setVisibility(View.INVISIBLE);
        }

        if (stickyHeader != null) {
            removeView(stickyHeader);
            stickyHeader = null;
        }
        
        // listView is passed as the parent, but the view is added to this view.
        stickyHeader = adapter.getSectionHeaderViewAt(section, null, listView);
        if (stickyHeader != null) {
            stickyHeader.setVisibility(View.VISIBLE);
            addView(stickyHeader);
            measureHeader();

            // Keeps the drawing order: list, sticky header, table header, section index.
            if (tableHeaderView != null) {
                bringChildToFront(tableHeaderView);
            }
            
            bringChildToFront(sectionIndexView);
        }
    }
    
    /**
     * Bottom of a row in list coordinates. Rows above the visible range count as 0, and rows below
     * it as the list's bottom.
     */
    private int getRowBottom(int row, int visibleStart, int visibleCount) {
        int visibleRow = row - visibleStart;
        
        if (visibleRow < 0) {
            return 0;
        }
        else if (visibleRow >= visibleCount) {
            return listView.getBottom();
        }
        else {
            View rowView = listView.getChildAt(visibleRow);
            return rowView.getBottom();
        }
    }

    /**
     * Runs on every scroll step. It tracks the scroll direction, moves the table header, and picks
     * and places the sticky header for the section under the table header's bottom edge.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int visibleChildCount = listView.getChildCount();

        // Ensure that all row views are linked together for fast drag and drop screen tracking.
        if (dragEnabled && dragDelegate != null && listView != null) {
            listView.linkRowViews();
        }
        
        // Set by reloadData, because the old sticky state may refer to positions that have moved.
        if (needsRefresh) {
            needsRefresh = false;
            resetStickyHeader();
        }
        
        if (adapter == null || visibleChildCount == 0) {
            currentSection = -1;
            resetStickyHeader();
            return;
        }
        
        // Determine scroll direction.
        View firstItemView = listView.getChildAt(0);
        int firstTop = firstItemView.getTop();
        // Direction 1 means the first visible position grows or its top moves up, so content moves
        // towards the end; 2 is the opposite. A lastFirstVisible of -1 means tracking restarts
        // after the list went idle.
        if (lastFirstVisible == -1) {
            scrollDirection = 0;
            lastFirstVisible = firstVisibleItem;
            lastTop = firstTop;
        } 
        else {
            if (lastFirstVisible != firstVisibleItem) {
                scrollDirection = lastFirstVisible < firstVisibleItem ? 1 : 2;
                lastFirstVisible = firstVisibleItem;
                // When the first visible item changes, lastTop gets a value beyond any real top,
                // so the next callback on that item reports the same direction: 10000 for
                // direction 1, -10000 for direction 2.
                lastTop = scrollDirection == 2 ? -10000 : 10000;
            }
            else if (firstTop != lastTop) {
                scrollDirection = lastTop < firstTop ? 2 : 1;
                lastTop = firstTop;
            }
        }

        // Move header in and out of sight. 
        if (tableHeaderView != null) {
            // At the top of the list the table header follows its placeholder row directly. A row
            // top of -30 puts the header 30 pixels above the top.
            if (firstVisibleItem == 0 && tableHeaderDeltaY != 0) {
                cancelHeaderAnimation();
                tableHeaderDeltaY = firstTop;
                scheduleHeaderLayout();
            }
            else if (scrollDirection == 1 && tableHeaderDeltaY != -tableHeaderHeight) {
                // Starts a hide unless a hide animation is already running.
                if (headerAnimator == null || (headerAnimator != null && !headerHidden)) {
                    animateTableHeader(true);
                }
            }
        }
        
        // Figure out the section header.
        int rowBegin = firstVisibleItem;
        int i = 0;
        
        // Finds the first child that spans stickyHeaderTop, the table header's current bottom
        // edge. If the first child starts below that line, the first child is used. rowBegin ends
        // up as that child's adapter position.
        for (i = 0; i < visibleChildCount; i++) {
            View childView = listView.getChildAt(i);

            int top = childView.getTop();
            int bottom = top + childView.getHeight();
            
            if (i == 0 && stickyHeaderTop < top) {
                break;
            }
            else if (stickyHeaderTop >= top && stickyHeaderTop < bottom) {
                break;
            }
            
            rowBegin++;
        }
        
        // No child reaches the line, so there is no sticky header.
        if (i >= visibleChildCount) {
            resetStickyHeader();
            return;
        }
        
        // Figure out current section/chapter.
        currentSection = adapter.getSectionForPosition(rowBegin);
        sectionIndexView.setCurrentPosition(rowBegin);
        int section = currentSection;
        
        // If current section does not have a header, remove sticky header.
        if (!adapter.sectionHasHeader(section)) {
            resetStickyHeader();
            return;
        }
        
        // Add sticky header for current section.
        int position = adapter.getPositionForSection(section);
        if (position != stickySection) {
            updateStickyHeader(position, section);
        }
        
        // Position sticky header.
        int offset = 0;
        // Pushes the sticky header up as the section's last row scrolls past it. Example:
        // stickyHeaderTop 0, header height 40 and a last row bottom at 25 give an offset of -15.
        // Once the row bottom is 40 or more, the offset is 0.
        int sectionBottom = getRowBottom(stickySectionEnd, firstVisibleItem, visibleItemCount);
        if (sectionBottom < stickyHeaderTop + stickyHeaderHeight) {
            offset = sectionBottom - (stickyHeaderTop + stickyHeaderHeight);
        }
        
        // Layout is requested only when the offset changes.
        if (stickyHeaderOffset != offset) {
            stickyHeaderOffset = offset;
            scheduleHeaderLayout();
        }
    }
    
    /**
     * When the list goes idle, the index fades after a delay and direction tracking resets. The
     * reset comes last because the header check below reads scrollDirection.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            fadeSectionIndex(true, true);
        }
        
        // A fling towards the start brings a displaced table header back into view.
        if (tableHeaderView != null && scrollDirection == 2 && scrollState == SCROLL_STATE_FLING && tableHeaderDeltaY != 0) {
            animateTableHeader(false);
        }
        
        // Any state change disarms a pending long press. During a drag the auto-scroll continues,
        // and the target is recomputed from the last event and reported through onDragScrolled.
        if (dragEnabled && dragDelegate != null) {
            cancelPendingDrag();
            if (dragState == DragState.DRAG_IN_PROGRESS) {
                if (autoScrollForDrag()) {
                    updateDragPosition(lastEvent);
                    dragDelegate.onDragScrolled(this, dragInfo.position, dragInfo.view, dragInfo.point);
                }
            }
        }
        
        if (scrollState == SCROLL_STATE_IDLE) {
            scrollDirection = 0;
            lastFirstVisible = -1;
            lastTop = -1;
        }
    }

    /**
     * Animates tableHeaderDeltaY to -tableHeaderHeight (hidden) or 0 (shown) over 120 ms.
     * headerHidden records the target of the running animation.
     */
    private void animateTableHeader(boolean up) {
        cancelHeaderAnimation();
        
        if (up) {
            // ObjectAnimator finds getTableHeaderDeltaY and setTableHeaderDeltaY by the property
            // name "tableHeaderDeltaY". Renaming them breaks the animation without a compile
            // error.
            headerAnimator = ObjectAnimator.ofInt(this, "tableHeaderDeltaY", new int[] {tableHeaderDeltaY, -tableHeaderHeight});
        } else {
            headerAnimator = ObjectAnimator.ofInt(this, "tableHeaderDeltaY", new int[] {tableHeaderDeltaY, 0});
        }
        
        headerAnimator.setDuration(120);
        headerAnimator.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                headerAnimator = null;
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        
        headerHidden = up; 
        headerAnimator.start();
    }
    
    /**
     * Stops the header animation and forgets whether it was hiding.
     */
    private void cancelHeaderAnimation() {
        if (headerAnimator != null) {
            headerAnimator.cancel();
            headerAnimator = null;
            headerHidden = false;
        }
    }

    /**
     * Gets the distance which the table header view has been displaced on Y axis
     * from the top of the table view.
     *
     * @return Table header Y-axis displacer. A negative number signifies how
     *         much the table header has been positioned above the parent table
     *         view.
     */
    public int getTableHeaderDeltaY() {
        return tableHeaderDeltaY;
    }

    /**
     * Sets the distance which the table header view has been displaced on Y
     * axis from the top of the table view.
     *
     * @param value A view offset on Y axis. A negative number signifies how
     *              much the table header has been positioned above the parent
     *              table view.
     */
    public void setTableHeaderDeltaY(int value) {
        // Also the target of the header animation; each change requests layout so the header
        // moves.
        if (tableHeaderDeltaY != value) {
            tableHeaderDeltaY = value;
            requestLayout();
        }
    }
    
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}

/*
 * Presents a modal grid of a group's scenes where the user taps tiles to toggle selection, drags
 * tiles to reorder them, and uses a context menu to trim, duplicate or remove scenes.
 * presentForGroup copies the theme's scene selections into a working list, and rebuildSegments
 * derives the ordered segment list and the selected set from it. Every edit changes that list or
 * set, then refreshes the summary text and reloads the table. The class is also the TableView data
 * source, laying segments into rows of columnCount tiles, and its drag delegate, which keeps a
 * temporary IndexList of positions so tiles can be rebound while a drag is in progress. Callers
 * read the edited list through getSelections and the edit counters through the getters.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.photo.selection.DefaultItemSelector;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.application.ToastManager;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.GridRowView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.SceneTileView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public final class RealTimesContentFilterViewController extends ViewController implements View.OnClickListener,
        TableView.DataSource, TableView.DragDelegate, SceneTileView.OnTileClickListener
{
    /**
     * Static because createShadowBitmap is static; both values are written in onCreateContentView,
     * so a shadow drawn before any content view exists uses zero for the colour and the border.
     */
    private static int accentColor;
    private static int shadowBorder;

    /**
     * Tiles per grid row, set by updateColumnCount; getNumberOfRowsForSection divides by it and
     * getRowView maps a row to segment indices with it.
     */
    private int columnCount;
    private TableView tableView;
    private ImageButton backButton;
    private Button doneButton;
    private TextView selectionInfoView, durationView;
    /**
     * Segment of each working selection, in the same order as selections; a drop reorders this
     * list first and reorderSelections then brings selections into line with it.
     */
    private List<Segment> segments;
    /**
     * Size of selections at the last rebuild; drag code rejects positions at or above it as blank
     * cells.
     */
    private int sceneCount;
    private Theme theme;
    private RealTimesGroup group;
    private boolean presenting;
    /**
     * Segments currently marked selected; syncSelectionState copies membership back into the
     * isSelected flags of selections after each toggle.
     */
    private Set<Segment> selectedSegments;
    /**
     * The theme's own list, used only as the reference in hasSelectionChanged; dropped on dismiss.
     */
    private List<SceneSelection> originalSelections;
    /**
     * Working copies, so toggles, reordering, duplication and removal never touch the theme's
     * selection objects directly.
     */
    private List<SceneSelection> selections;
    private boolean hasChanges;
    /**
     * True when at least one selected selection has a media item; Done only dismisses with
     * RESULT_OK while this is set.
     */
    private boolean hasSelectedItems;
    /**
     * These four count taps, not net change: selecting and then deselecting the same photo raises
     * both addedPhotoCount and removedPhotoCount by one.
     */
    private int removedPhotoCount;
    private int removedVideoCount;
    private int addedPhotoCount;
    private int addedVideoCount;
    /**
     * Last result of computeTotalDuration, in milliseconds.
     */
    private long totalDurationMs;

    private Integer selectedIndex;

    public RealTimesContentFilterViewController() {
        super();

        selectedSegments = new HashSet<Segment>();

        // On tablets setModalWidth is given two width fractions, 0.90 under key 1 and 0.65 under
        // key 2; other devices keep the inherited widths.
        if (isTablet()) {
            setModalWidth(0.90f, 1);
            setModalWidth(0.65f, 2);
        }
    }

    public void presentForGroup(final RealTimesGroup group, int flags, final PresentationCompletionHandler completionHandler)
    {
        // A second call while the dialog is showing returns at once, so it cannot replace the
        // state of the visible dialog.
        if (isShownModally()) {
            return;
        }

        this.group = group;

        this.theme = group.getTheme();
        this.segments = new LinkedList<Segment>();

        originalSelections = theme.getSceneSelectionList();
        this.selections = new ArrayList<SceneSelection>();
        // Copies are made in the original order, so hasSelectionChanged can compare the two lists
        // index by index.
        for (SceneSelection selection : originalSelections) {
            selections.add(new SceneSelection(selection));
        }

        // Segments and the selected set must exist before showModal, since onCreateContentView and
        // onVisible read them.
        rebuildSegments();
        showModal(completionHandler);
    }

    /**
     * Rebuilds segments and selectedSegments from selections in list order; a null segment is
     * still appended so indices stay aligned with selections, but it never enters the selected
     * set. Every change to the length or order of selections is followed by this call.
     */
    private void rebuildSegments() {
        selectedSegments.clear();
        this.segments.clear();
        int count = selections.size();
        for (int i = 0 ; i < count; i++) {
            final SceneSelection selection = selections.get(i);
            final Segment segment = selection.getSegment();
            if (segment != null && selection.isSelected()) {
                selectedSegments.add(segment);
            }
            this.segments.add(segment);
        }
        this.sceneCount = count;
    }

    /**
     * A TV always gets 5 columns; otherwise landscape gets 4, and portrait gets 2 on phones and 3
     * elsewhere. For example, a tablet in portrait shows 3 tiles per row, so 10 segments need 4
     * rows.
     */
    private void updateColumnCount(final Configuration configuration) {
        boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isTv()) {
            columnCount = 5;
        }
        else if (isLandscape) {
            columnCount = 4;
        } else {
            columnCount = DeviceClassifier.getInstance().isPhone() ? 2 : 3;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The scroll position is saved and the data source detached while the column count
        // changes, then reattached, restored and reloaded so every row is rebuilt with the new
        // count.
        TableView.ScrollPosition position = null;

        if (tableView != null) {
            position = tableView.getScrollPosition();
            tableView.setDataSource(null);
        }
        updateColumnCount(newConfig);
        if (tableView != null) {
            tableView.setDataSource(this);
            tableView.setScrollPosition(position);
            reloadTable();
        }
    }

    // view controller override
    @Override
    protected View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.realtimes_content_filter_dialog, container, false);

        Resources res = getResources();
        // Set before the data source is attached below, because row counting divides by
        // columnCount.
        updateColumnCount(res.getConfiguration());
        Context context = getContext();
        // Writes the static fields that createShadowBitmap reads for the border colour and width.
        accentColor = ResourcesCompat.getColor(context.getResources(), R.color.accent_on_light, context.getTheme());
        shadowBorder = res.getDimensionPixelSize(R.dimen.shadow_bitmap_border);
        tableView = (TableView) view.findViewById(R.id.list_view);
        tableView.setDataSource(this);
        tableView.setDragAndDropDelegate(this);
        tableView.setDragAndDropEnabled(true);

        selectionInfoView = (TextView) view.findViewById(R.id.selection_info);
        durationView = (TextView) view.findViewById(R.id.video_duration);
        backButton = (ImageButton)view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.select_scenes);

        doneButton = (Button)view.findViewById(R.id.right_button);
        doneButton.setText(R.string.done);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);

        // Computes the Done gate from the working copies before the user changes anything.
        updateSelectedItemsFlag();

        // The analysis overlay is off unless this config flag is set; duplicates are only computed
        // when it is on.
        showAnalysis = AppConfig.getBoolean("setting_show_analysis_on_tiles", false);
        if (showAnalysis)
            loadAnalysisDuplicates();
        return view;
    }

    /**
     * Collects the media items of photo segments in their current order, runs DefaultItemSelector
     * over them, and stores every item from the result's iterator in duplicateItems, which
     * bindTile consults. It runs once, when the content view is created, so later edits to
     * segments do not recompute it.
     */
    private void loadAnalysisDuplicates() {
        DefaultItemSelector selector = new DefaultItemSelector();
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (Segment segment: segments) {
            if (segment.isPhoto())
                items.add(segment.getMediaItem());
        }
        this.duplicateItems = new HashSet<MediaItem>();
        Iterator iterator = selector.select(items).itemIterator();
        while (iterator.hasNext()) {
            ((Set) duplicateItems).add(iterator.next());
        }
    }

    /**
     * Recycles the visible tiles first and then reloads, so every row is rebound through
     * getRowView; does nothing before the view exists.
     */
    private void reloadTable() {
        if (tableView != null) {
            refreshVisibleCells();
            tableView.reloadData();
        }
    }

    private void refreshVisibleCells() {
        if (tableView != null) {
            List<View> views = tableView.getVisibleTableViewCells();
            for (View view: views) {
                refreshCell(view);
            }
        }
    }

    /**
     * Recycles each SceneTileView inside a grid row and ignores other views; used before reloads,
     * on reuse, and before tiles are rebound during a drag.
     */
    private void refreshCell(@NonNull  View view) {
        if (view instanceof GridRowView) {
            GridRowView row = (GridRowView)view;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (child instanceof SceneTileView) {
                    SceneTileView tile = (SceneTileView)child;
                    tile.recycle();
                }
            }
        }
    }

    /**
     * Back dismisses with RESULT_CANCEL. Done dismisses with RESULT_OK, but only when
     * hasSelectedItems is set.
     */
    @Override
    public void onClick(View view) {
        if (view == backButton) {
            dismiss(RESULT_CANCEL);
        } else if (view == doneButton) {
            if (!hasSelectedItems) {
                showNoSelectionAlert();
            } else {
                dismiss(RESULT_OK);
            }
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        presenting = true;

        updateSelectionInfo();
        reloadTable();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showFirstTimeTips();
            }
        }, 200);

        presenting = false;
    }

    @Override
    protected void willDismiss(int result) {
        if (originalSelections != null) {
            originalSelections = null;
            group = null;
            theme = null;
            selectedSegments.clear();
            segments.clear();
            segments = null;
        }
    }

    /**
     * Pushes the segment onto the front of recentlyAdded, adds it to the selected set, and counts
     * it as a photo or, for any other segment, as a video; onSelectionChanged then syncs the flags
     * and the summary.
     */
    private void selectSegment(@NonNull Segment segment) {
        this.dragging = true;
        recentlyAdded.addFirst(segment);
        selectedSegments.add(segment);

        if (segment.isPhoto()) {
            addedPhotoCount++;
        } else {
            addedVideoCount++;
        }
        onSelectionChanged(selectedSegments);
    }

    /**
     * Mirror of selectSegment: removes the segment from recentlyAdded and from the selected set,
     * then counts the removal by type.
     */
    private void deselectSegment(@NonNull Segment segment) {
        this.dragging = false;
        recentlyAdded.remove(segment);
        selectedSegments.remove(segment);

        if (segment.isPhoto()) {
            removedPhotoCount++;
        } else {
            removedVideoCount++;
        }
        onSelectionChanged(selectedSegments);
    }

    /**
     * The order matters: syncSelectionState runs first, because both the duration in
     * updateSelectionInfo and updateSelectedItemsFlag read the isSelected flags of selections.
     */
    protected void onSelectionChanged(Set<Segment> selected) {
        syncSelectionState();
        updateSelectionInfo();
        updateSelectedItemsFlag();
    }

    @Override
    public void prepareViewForReuse(View child) {
        refreshCell(child);
        if (child instanceof GridRowView) {
            GridRowView row = (GridRowView)child;
            row.setPreviousRow(null);
            row.setNextRow(null);
        }
    }

    /**
     * These methods implement the TableView.DragDelegate protocol
     */
    private IndexList orderList;
    /**
     * Segment index of the tile that was picked up.
     */
    private int draggedIndex;
    /**
     * Grid position where the dragged segment is currently shown; moveDraggedItem returns early
     * while the target stays the same.
     */
    private int lastTargetIndex;

    /**
     * The tile currently showing the dragged segment, kept invisible while the drag image stands
     * in for it.
     */
    private View draggedView;
    /**
     * dragStart is filled once when the drag image is created and dragTarget on every move; both
     * are null outside a drag.
     */
    private DragState dragStart, dragTarget;
    private boolean dragging;

    @Override
    public boolean canStartDrag(TableView advancedTableView, int section, View child, PointF touchPoint) {
        if (child instanceof GridRowView) {
            return true;
        }
        return false;
    }

    @Override
    public Bitmap createDragImage(TableView advancedTableView, int section, View child, PointF touchPoint) {
        this.dragStart = new DragState();
        this.dragTarget = new DragState();
        GridRowView row = (GridRowView)child;
        updateDragState(row, section, touchPoint, dragStart);
        if (dragStart.isValid()) {
            orderList = new IndexList();
            draggedIndex = dragStart.position;
            for (int i = 0; i < sceneCount; i++) {
                orderList.append(i);
            }
            lastTargetIndex = draggedIndex;
            draggedView = dragStart.view;
            draggedView.setVisibility(View.INVISIBLE);
            return createShadowBitmap(dragStart.view);
        }
        return null;
    }

    /**
     * Renders the view into a bitmap of its own size, then draws that onto a larger bitmap filled
     * with accentColor, so a shadowBorder-wide frame shows on every side. For example, a 200 by
     * 200 tile with a 6 px border gives a 212 by 212 bitmap. The intermediate bitmap is recycled,
     * and the caller owns the result.
     */
    public static Bitmap createShadowBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(bitmapCanvas);

        Paint shadowPaint = new Paint(Paint.DITHER_FLAG);
        shadowPaint.setColor(accentColor);
        shadowPaint.setAlpha(255);
        shadowPaint.setStyle(Paint.Style.FILL);

        final int border = shadowBorder;
        final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setAlpha(255);

        int w = bitmap.getWidth() + 2 * border;
        int h = bitmap.getHeight() + 2 * border;
        Rect rect = new Rect(0, 0, w, h);

        Bitmap shadowBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadowBitmap);
        canvas.drawRect(rect, shadowPaint);
        canvas.drawBitmap(bitmap, 0 + border, 0 + border, bitmapPaint);
        bitmap.recycle();
        return shadowBitmap;
    }


    @Override
    public void onDragMoved(TableView advancedTableView, int section, View child, PointF touchPoint) {
        if (child == null || !(child instanceof GridRowView)) return;

        GridRowView row = (GridRowView)child;
        updateDragState(row, section, touchPoint, dragTarget);
        if (dragTarget.isValid()) {
            moveDraggedItem();
        }
    }

    @Override
    public void onDragScrolled(TableView advancedTableView, int section, View child, PointF touchPoint) {
        if (child == null || !(child instanceof GridRowView)) return;

        GridRowView row = (GridRowView)child;
        updateDragState(row, section, touchPoint, dragTarget);
        if (dragTarget.isValid()) {
            moveDraggedItem();
        }
    }

    @Override
    public void onDragDropped(TableView advancedTableView, int section, View child, PointF touchPoint) {
        updateDragState((GridRowView)child, section, touchPoint, dragTarget);
        if (draggedView != null) draggedView.setVisibility(View.VISIBLE);
        if (dragTarget.isValid() && dragStart.isValid()) {
            int startIndex = dragStart.column * columnCount + dragStart.index;
            int targetIndex = dragTarget.column * columnCount + dragTarget.index;
            // The segment is removed before it is reinserted, so targetIndex counts positions in
            // the shortened list; for example, moving from 1 to 3 in [A,B,C,D,E] gives
            // [A,C,D,B,E].
            Segment segment = segments.get(startIndex);
            segments.remove(startIndex);
            if (targetIndex >= sceneCount) {
                segments.add(segment);
            } else {
                segments.add(targetIndex, segment);
            }
            reorderSelections();
        }
        reloadTable();
        clearDragState();
    }

    /**
     * Maps each segment to its new index, then for each slot swaps selections until the one whose
     * segment belongs there has arrived; each swap puts one selection in its final slot. For
     * example, with the new order B,A, slot 0 holds A (target 1), so slots 1 and 0 are swapped.
     * Every selection's segment must be a key in the map, because positions.get returning null
     * fails on unboxing to int.
     */
    private void reorderSelections() {
        //Lookup the new order of the segments here:
        final Map<Segment, Integer> positions = new HashMap<Segment, Integer>();
        int index = 0;
        for (Segment sg: segments) {
            positions.put(sg, Integer.valueOf(index++));
        }

        //Since we have the new order of the segments here, traverse the selections
        //in original order and swap the selections until the item at the original position
        //is the right one.
        for (index = 0; index < selections.size(); index++) {
            int ndx = positions.get(selections.get(index).getSegment());
            while (ndx != index) {
                swapSelections(ndx, index);
                ndx = positions.get(selections.get(index).getSegment());
            }
        }
    }

    //Swap the two selection objects in the list selections.
    private void swapSelections(int ndx, int ndx1) {
        SceneSelection tmp = selections.get(ndx);
        selections.set(ndx, selections.get(ndx1));
        selections.set(ndx1, tmp);
    }

    @Override
    public void onDragCancelled(TableView advancedTableView, PointF touchPoint) {
        if (draggedView != null) draggedView.setVisibility(View.VISIBLE);
        reloadTable();
        clearDragState();
    }

    /**
     * Resets and drops both drag states and the order list; draggedIndex, lastTargetIndex and
     * draggedView stay as they are until createDragImage sets them again.
     */
    private void clearDragState() {
        if (dragTarget != null) {
            dragTarget.reset();
            dragTarget = null;
        }
        if (dragStart != null) {
            dragStart.reset();
            dragStart = null;
        }
        if (orderList != null) {
            orderList.clear();
            orderList = null;
        }
    }

    /**
     * Resets first, so a miss leaves the state invalid with nulls and -1. It then scans the row's
     * tiles for the first one containing the touch point; the position is n*section+j, and
     * positions at or past sceneCount, which are blank cells, are rejected.
     */
    private void updateDragState(GridRowView row, int section, PointF touchPoint, DragState drag) {
        drag.reset();
        if (row == null) return;

        final int n = row.getChildCount();
        for (int j = 0; j < n; j++) {
            View child = row.getChildAt(j);
            int position = n * section + j;
            if (ViewUtils.isPointInView(child, touchPoint.x, touchPoint.y) && position < sceneCount) {
                drag.row = row;
                drag.view = child;
                drag.column = section;
                drag.index = j;
                drag.position = position;
                break;
            }
        }
    }

    /**
     * Leaves segments untouched: it moves the dragged index inside orderList and then rebinds the
     * visible tiles outward from the target, in both directions, along the row links. For example,
     * with [0,1,2,3], dragging index 1 from position 1 to 3 removes it to give [0,2,3], and
     * insertAfterIndex(2,1) gives [0,2,3,1]; dragging it back to 0 then gives [1,0,2,3].
     */
    private void moveDraggedItem() {
        if (lastTargetIndex == dragTarget.position) {
            return;
        }

        // The old placeholder tile is shown again because it is about to show another segment; the
        // tile at the target becomes the hidden placeholder at the end.
        draggedView.setVisibility(View.VISIBLE);

        int targetPosition = dragTarget.position;

        orderList.removeValue(draggedIndex);
        if (targetPosition > lastTargetIndex) {
            orderList.insertAfterIndex(targetPosition - 1, draggedIndex);
        } else {
            orderList.insertBeforeIndex(targetPosition, draggedIndex);
        }

        //Step 1: go from targetIndex to the end
        {
            // Forward pass: the tile at the target gets the dragged segment and becomes
            // draggedView, then the following tiles in this row and in the next rows get orderList
            // entries after the target until sceneCount is reached.
            GridRowView row = dragTarget.row;
            int childNdx = dragTarget.index;
            int targetNdx = dragTarget.position + 1;
            boolean body = false;
            while (row != null) {
                refreshCell(row);
                if (!body) {
                    SceneTileView child = (SceneTileView)row.getChildAt(childNdx);
                    child.reset();
                    bindTile(child, segments.get(draggedIndex));
                    child.bind();
                    draggedView = child;
                    childNdx++;
                    body = true;
                }
                int n = row.getChildCount();
                while (childNdx < n && targetNdx < sceneCount) {
                    SceneTileView child = (SceneTileView)row.getChildAt(childNdx);
                    child.reset();
                    bindTile(child, segments.get(orderList.getAt(targetNdx)));
                    child.bind();
                    childNdx++;
                    targetNdx++;
                }
                childNdx = 0;
                row = row.getNextRow();
                if (row == null) {
                    break;
                }
            }
        }

        //Step 2: go backwards from targetIndex to start
        {
            // Backward pass: tiles before the target, in this row and in the previous rows, get
            // orderList entries from target-1 down to 0.
            GridRowView row = dragTarget.row;
            int childNdx = dragTarget.index - 1;
            int targetNdx = dragTarget.position - 1;
            while (row != null) {
                refreshCell(row);
                while (childNdx >= 0 && targetNdx >= 0) {
                    SceneTileView child = (SceneTileView)row.getChildAt(childNdx);
                    child.reset();
                    bindTile(child, segments.get(orderList.getAt(targetNdx)));
                    child.bind();
                    childNdx--;
                    targetNdx--;
                }
                row = row.getPreviousRow();
                if (row == null) {
                    break;
                }
                // A previous row is filled from its last tile backward.
                childNdx = row.getChildCount() - 1;
            }
        }
        draggedView.setVisibility(View.INVISIBLE);
        // Recorded so that repeated moves over the same tile return early.
        lastTargetIndex = targetPosition;
    }

    private void updateSelectionInfo() {
        hasChanges = hasSelectionChanged();

        // Here sceneCount is the number of selected segments, not the field of the same name; the
        // text shows it against the total segment count.
        int sceneCount = this.selectedSegments.size();
        this.totalDurationMs = computeTotalDuration();
        selectionInfoView.setText(getString(R.string.select_info, sceneCount, segments.size()));
        // The duration line is hidden, while keeping its space, when nothing is selected.
        if (sceneCount > 0) {
            durationView.setText(getString(R.string.video_duration_info, formatDuration(totalDurationMs)));
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts from a base of 6500 ms and adds each valid, selected segment's duration minus 1000
     * ms. For example, selected segments of 5000 and 3000 ms give 6500+4000+2000 = 12500 ms.
     */
    private long computeTotalDuration() {
        long duration = 6500L;
        for (SceneSelection selection: selections) {
            if (!selection.isSegmentValid()) continue;
            if (selection.isSelected()) {
                duration += selection.getSegment().getDuration() - 1000L;
            }
        }
        return duration;
    }

    /**
     * A different length counts as a change; otherwise pairs are compared index by index with
     * SceneSelection.equals, skipping any pair where either segment is invalid.
     */
    private boolean hasSelectionChanged() {
        if (originalSelections.size() != selections.size()) {
            return true;
        }

        for (int ndx = 0 ; ndx < originalSelections.size(); ndx++) {
            final SceneSelection selection = originalSelections.get(ndx);
            final SceneSelection current = selections.get(ndx);

            if (!selection.isSegmentValid() || !current.isSegmentValid()) continue;

            if (!selection.equals(current)) {
                return true;
            }
        }
        return false;
    }

    //Synchronize the selections list with the actual set of selections.
    private void syncSelectionState() {
        for (SceneSelection selection: selections) {
            selection.setSelected(selectedSegments.contains(selection.getSegment()));
        }
    }

    /**
     * Truncates to whole seconds and omits the minutes when they are zero: 12500 ms gives 12 plus
     * the seconds unit, and 125000 ms gives 2 minutes and 5 seconds.
     */
    private String formatDuration(long ms) {
        long totalSeconds = ms / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60;

        StringBuilder sb = new StringBuilder();
        if (minutes != 0) {
            sb.append(minutes).append(getString(R.string.unit_min)).append(" ");
        }
        sb.append(seconds).append(getString(R.string.unit_sec));
        return sb.toString();
    }

    private void updateSelectedItemsFlag() {
        // Selections whose segment has no media item are ignored, so a selected entry without
        // media does not enable Done.
        for (SceneSelection selection: selections) {
            if (selection.getSegment().getMediaItem() != null) {
                if (selection.isSelected()) {
                    hasSelectedItems = true;
                    return;
                }
            }
        }
        hasSelectedItems = false;
    }

    /**
     * The completion handler is empty; the alert only informs, and this dialog stays open.
     */
    private void showNoSelectionAlert() {
        Resources res = getResources();
        AlertViewController.show(
                res.getString(R.string.rt_content_selector_no_items_selected_alert_title),
                res.getString(R.string.rt_content_selector_no_items_selected_alert_message),
                res.getString(R.string.dialog_button_ok), new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                    }
                });
    }

    /**
     * Returns the working list itself, with the user's order, flags, duplicates and removals,
     * including after dismissal.
     */
    public List<SceneSelection> getSelections() {
        return selections;
    }

    public Integer getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The menu item ids are 0 for edit, 1 for duplicate and 2 for remove. Edit needs valid media
     * and config permission to edit its time, and duplicate needs valid media. Remove is offered
     * for invalid media or when more than one valid selection exists, so the last valid scene
     * cannot be removed from this menu. The menu is centred on the tile's align offset.
     */
    private void showContextMenu(final SceneTileView tile, final Segment segment) {
        Menu menu = Menu.newLightMenu();

        if (segment.hasValidMedia() && ConfigManager.getConfig().allowsTimeEditing(segment.getMediaItem())) {
            menu.addItemRes(segment.isVideo() ? R.string.ss_set_scene_start_end_time : R.string.ss_edit_photo, 0);
        }

        if (segment.hasValidMedia()) {
            menu.addItemRes(segment.isVideo() ? R.string.ss_duplicate_video_scene : R.string.ss_duplicate_photo, 1);
        }

        if (!segment.hasValidMedia() || hasMultipleSelections()) {
            menu.addItemRes(R.string.ss_remove_from_story, 2);
        }

        MenuController controller = new MenuController(menu);
        controller.show(tile, tile.getContextMenuAlignOffsetX() - tile.getWidth()/2,
                tile.getContextMenuAlignOffsetY() - tile.getHeight()/2,
                Gravity.CENTER,new MenuController.MenuCompletionListener() {
                    @Override
                    public void menuControllerDidComplete(MenuController controller, MenuItem selectedItem,
                                                          int exitType) {
                        if (selectedItem != null) {
                            switch(selectedItem.getItemId()) {
                                case 0:
                                    editSegment(segment);
                                    break;
                                case 1:
                                    duplicateSegment(segment);
                                    break;
                                case 2:
                                    removeSegment(segment);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Counts selections with valid segments, whether selected or not, and returns as soon as the
     * count reaches two.
     */
    private boolean hasMultipleSelections() {
        int count = 0;
        for (SceneSelection selection: selections) {
            if (!selection.isSegmentValid()) {
                continue;
            }
            if (++count > 1) {
                return true;
            }
        }
        return count > 1;
    }

    /**
     * Videos go to trimming, photos to onPhotoSegmentAction; any other segment is ignored.
     */
    private void editSegment(Segment segment) {
        if (segment.isVideo()) {
            openVideoSegment((VideoSegment)segment);
        } else if (segment.isPhoto()) {
            onPhotoSegmentAction((PhotoSegment)segment);
        }
    }

    private boolean photoTipShown = false;

    /**
     * Only sets photoTipShown on the first call; later calls return at once.
     */
    private void onPhotoSegmentAction(PhotoSegment segment) {
        if (photoTipShown) return;

        photoTipShown = true;
    }

    /**
     * An item that is on the cast device is trimmed directly; otherwise a download dialog runs
     * first. On RESULT_OK, the first finished item is stored by persistent ID and pushed into the
     * matching selections before the trimmer opens. Nothing happens for a null item or a download
     * that does not finish with RESULT_OK.
     */
    private void openVideoSegment(final VideoSegment segment) {
        final MediaItem item = segment.getMediaItem();
        if (item != null) {
            if (item.isOnCastDevice()) {
                editVideoScene(segment);
            } else {
                final MediaItemDownloadViewController downloadVC = new MediaItemDownloadViewController();
                downloadVC.setItem(item);
                downloadVC.setDevice(DeviceManager.getInstance().findFirstWithFlags(1));
                downloadVC.setTitleResId(R.string.ss_download_dialog_title);
                downloadVC.showModal(new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        if (result != RESULT_OK) {
                            return;
                        }
                        MediaItem item = ((MediaItemDownloadViewController) viewController).getFinishedItems().get(0);
                        downloadedItems.put(item.getGlobalPersistentID(), item);
                        updateMediaItem(item);
                        editVideoScene(segment);
                    }
                });
            }
        }
    }

    /**
     * Only RESULT_OK applies the edit. The trimmed start, source duration and duration are then
     * copied back into the original segment, which is marked user-created. videoEditCount counts
     * every dialog opened, cancelled ones included.
     */
    private void editVideoScene(final VideoSegment segment) {
        SceneTrimmerDialog trimmer = new SceneTrimmerDialog();
        trimmer.setSegment(segment);
        trimmer.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                if (result != RESULT_OK) {
                    return; //cancelled
                }
                SceneTrimmerDialog dialog = (SceneTrimmerDialog) viewController;
                VideoSegment edited = dialog.getSegment();
                segment.setSourceStartTime(edited.getSourceStartTime());
                segment.setSourceDuration(edited.getSourceDuration());
                segment.setDuration(edited.getDuration());
                segment.setUserCreated(true);

                // The trimmed segment is rebuilt into the lists and the summary, and its tile is
                // refreshed, so the new duration shows.
                rebuildSegments();
                updateSelectionInfo();
                reloadTable();
            }
        });
        videoEditCount++;
    }

    /**
     * Finds the first selection whose segment equals the given one and inserts an unselected copy
     * right after it, so [A,B,C] with B duplicated becomes [A,B,B',C]. When no selection matches,
     * pos equals the size and add(pos+1) throws IndexOutOfBoundsException.
     */
    private void duplicateSegment(Segment segment) {
        int pos = 0;
        while(pos < selections.size() && !selections.get(pos).getSegment().equals(segment)){ pos++;}

        SceneSelection duplicate = new SceneSelection(copySegment(segment), false);
        selections.add(pos+1, duplicate);
        rebuildSegments();
        updateSelectionInfo();
        reloadTable();
        duplicateCount++;
    }

    /**
     * Uses the type's copy constructor, so the copy is a distinct segment object; returns null for
     * a segment that is neither a photo nor a video.
     */
    private Segment copySegment(Segment segment) {
        if (segment.isPhoto()) {
            return new PhotoSegment((PhotoSegment)segment);
        }
        if (segment.isVideo()) {
            return new VideoSegment((VideoSegment)segment);
        }
        return null;
    }

    /**
     * Removes only the first selection whose segment matches; when none matches, the lists are
     * still rebuilt and the table reloaded.
     */
    private void removeSegment(Segment segment) {
        int pos = 0;
        while (pos < selections.size()) {
            if (selections.get(pos).getSegment().equals(segment)) {
                break;
            }
            pos++;
        }
        if (pos < selections.size()) {
            selections.remove(pos);
        }
        rebuildSegments();
        updateSelectionInfo();
        reloadTable();
    }

    /**
     * Swaps in the new media item on every valid selection whose item has the same global
     * persistent ID; a null item is ignored.
     */
    protected void updateMediaItem(MediaItem mediaItem) {
        if (mediaItem == null) return;

        for (SceneSelection selection: selections) {
            if (!selection.isSegmentValid()) continue;
            MediaItem item = selection.getSegment().getMediaItem();
            if (!mediaItem.getGlobalPersistentID().equals(item.getGlobalPersistentID())) continue;
            selection.getSegment().setMediaItem(mediaItem);
        }
    }

    @Override
    public void onTileClick(View view, int button) {
        final SceneTileView tile = (SceneTileView)view;
        final Segment segment = tile.getScene();
        switch(button) {
            case 0:
                if (isSelected(segment)) {
                    deselectSegment(segment);
                } else {
                    selectSegment(segment);
                }
                reloadTable();
                break;
            case 1:
                showContextMenu(tile, segment);
                break;
        }
    }

    /**
     * On the first entry ever, stores a flag and shows the welcome tip; on later entries, shows
     * the pencil tip once, and only when a video appears among the first six segments.
     */
    private void showFirstTimeTips() {
        //First tip as soon as a user enters the scene selection:
        final String key = "RealTimesContentFilterViewController.firstEntry";
        if (!AppConfig.getBoolean(key, false)) {
            AppConfig.putBoolean(key, true);
            ToastManager.getInstance().showResource(R.string.rt_content_selector_first_time_tip);
        } else {
            final String key2 = "RealTimesContentFilterViewController.tapPencilPref";
            if (!AppConfig.getBoolean(key2, false) && hasVideoWithinFirstSix()) {
                AppConfig.putBoolean(key2, true);
                ToastManager.getInstance().showResource(R.string.rt_content_selector_tap_pencil_tip);
            }
        }
    }

    /**
     * Always false outside an English locale. The counter starts at 1 and the loop breaks once it
     * passes 6, so at most the first six segments are checked.
     */
    private boolean hasVideoWithinFirstSix() {
        if (!IMPUtil.isEnglishLocale()) {
            return false;
        }
        int count = 1;
        for (Segment segment: segments) {
            if (count++ > 6) break;
            if (segment.isVideo()) return true;
        }
        return false;
    }

    /**
     * Selection state: drag and drop keeps the selection state,
     * tapping a selected tile deselects it, tapping an unselected tile selects it.
     */

    private int videoEditCount;
    /**
     * Bumped once per duplicateSegment call.
     */
    private int duplicateCount;

    private boolean isSelected(final Segment sg) {
        return selectedSegments.contains(sg);
    }

    /**
     * Every tile reports clicks to onTileClick on this controller.
     */
    private SceneTileView createTile(Context context) {
        SceneTileView tile = new SceneTileView(context);
        tile.setClickable(true);
        tile.setOnClickHandler(this);
        return tile;
    }

    /**
     * Downloaded items keyed by global persistent ID, filled after a successful download.
     */
    private Map<String, MediaItem> downloadedItems = new HashMap<String, MediaItem>();

    /**
     * Most recently selected segment first; deselecting removes it wherever it sits.
     */
    private Deque<Segment> recentlyAdded = new LinkedList<Segment>();

    private boolean showAnalysis;
    private Set<MediaItem> duplicateItems;

    /**
     * The highlight comes from the selected set, so it follows toggles; the duplicate marker and
     * analysis data are set only for photos while the overlay is on.
     */
    private void bindTile(@NonNull SceneTileView tile, @NonNull final Segment segment) {
        tile.setScene(segment);
        tile.setEnabled(true);
        tile.setSelected(isSelected(segment));

        if (showAnalysis && segment.isPhoto()) {
            tile.setIsDuplicate(duplicateItems.contains(segment.getMediaItem()));
            tile.setShowsAnalysisData(true);
        }
    }

    @Override
    public int getNumberOfSections() {
        return 1;
    }

    @Override
    public int getNumberOfRowsForSection(int section) {
        int itemCount = segments.size();

        int numRows = itemCount / columnCount;
        if (numRows * columnCount < itemCount)
            ++numRows;

        return numRows;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 0;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public boolean hasHeaderForSection(int section) {
        return false;
    }

    @Override
    public View getSectionHeaderView(int section, View reusableView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public int getRowViewType(int section, int row) {
        return 0;
    }

    @Override
    public View getRowView(int section, int row, View reusableView, ViewGroup parent) {
        final Resources resources = this.getResources();
        final GridRowView rowView;

        final int itemCount = segments.size();
        int itemIndex = row * columnCount;

        if (reusableView == null) {
            FragmentActivity activity = getActivity();
            rowView = new GridRowView(activity);
            rowView.setColumnSpacing(resources.getDimensionPixelSize(R.dimen.mcv_grid_padding_h));
            rowView.setCellAspectRatio(1);
            rowView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));

            for (int i = 0; i < columnCount; i++) {
                SceneTileView tile = createTile(activity);
                rowView.addView(tile);
            }
        } else {
            rowView = (GridRowView) reusableView;
        }

        for (int i = 0; i < columnCount; i++, itemIndex++) {
            SceneTileView tile = (SceneTileView) rowView.getChildAt(i);
            tile.reset();

            if (itemIndex < itemCount) {
                final Segment segment = segments.get(itemIndex);
                bindTile(tile, segment);
                tile.setVisibility(View.VISIBLE);
            } else {
                tile.setVisibility(View.INVISIBLE);
            }
            tile.bind();
        }

        final int padding;
        // After the loop itemIndex is (row+1)*columnCount, so the row whose end reaches the
        // segment count gets the end padding; for example, 12 >= 10 for row 3 above.
        final boolean isLastRow = itemIndex >= itemCount;
        if (isLastRow) {
            padding = resources.getDimensionPixelSize(R.dimen.mcv_grid_padding_end);
        } else {
            padding = resources.getDimensionPixelSize(R.dimen.mcv_grid_padding_v);
        }
        rowView.setPadding(0, 0, 0, padding);

        return rowView;
    }

    @Override
    public List<TableView.IndexEntry> getSectionIndexEntries() {
        return null;
    }

    public int getRemovedPhotoCount() { return removedPhotoCount; }

    public int getRemovedVideoCount() { return removedVideoCount; }

    public int getAddedPhotoCount() { return addedPhotoCount; }

    public int getAddedVideoCount() { return addedVideoCount; }

    public int getVideoEditCount() { return videoEditCount; }

    public int getDuplicateCount() { return duplicateCount; }

    /**
     * Which tile a touch falls on; -1 and null mean that no tile was hit. A fresh instance has
     * zeroed ints but a null row, so it stays invalid until filled.
     */
    public static class DragState {

        public GridRowView row;
        public View view;
        public int column, index, position;

        public boolean isValid() {
            return row != null && view != null && column != -1 && index != -1 && position != -1;
        }

        public void reset() {
            row = null;
            view = null;
            column = -1;

            index = -1;
            position = -1;
        }

    }

    /**
     * Doubly linked list of ints with positional access by walking from the head, so getAt and the
     * inserts cost time linear in the length; serves as the drag-order list.
     */
    private static class IndexList {

        private static class Node {
            Node prev, next;
            int value;

            public Node(int value) {
                this.value = value;
            }
        }

        private Node head, tail;

        /**
         * Adds at the tail; the first node also becomes the head.
         */
        public void append(int key) {
            Node node = new Node(key);
            if (isEmpty()) {
                head = node;
            } else {
                tail.next = node;
                node.prev = tail;
            }
            tail = node;
        }

        /**
         * Removes the first node holding the value. The value must be present, because otherwise
         * unlink receives null and throws NullPointerException.
         */
        public void removeValue(int value) {
            if (isEmpty()) return;
            Node target = head;
            while (target != null) {
                if (target.value == value) break;
                target = target.next;
            }
            unlink(target);
        }

        /**
         * Inserts so that key takes position index and the former occupant moves one place back;
         * index 0 makes the new node the head. An index past the end throws from nodeAt.
         */
        public void insertBeforeIndex(int index, int key) {
            Node target = nodeAt(index);
            if (target == null) {
                target = head;
            }
            Node node = new Node(key);
            Node prev = target.prev;
            if (prev != null) {
                prev.next = node;
                node.prev = prev;
            }
            node.next = target;
            target.prev = node;
            if (target == head) {
                head = node;
            }
        }

        /**
         * Inserts so that key ends up at position index+1; inserting after the tail makes the new
         * node the tail.
         */
        public void insertAfterIndex(int index, int key) {
            Node target = nodeAt(index);
            if (target == null) {
                target = tail;
            }
            Node node = new Node(key);
            Node next = target.next;
            if (next!= null) {
                next.prev = node;
                node.next = next;
            }
            target.next = node;
            node.prev = target;
            if (target == tail) {
                tail = node;
            }
        }

        /**
         * Walks from the head; an index at or past the length throws IndexOutOfBoundsException.
         */
        public int getAt(int index) {
            int n = 0;
            Node target = head;
            while (target != null) {
                if (n == index) return target.value;
                n++;
                target = target.next;
            }
            throw new IndexOutOfBoundsException("getKeyAt: " + index);
        }

        private Node nodeAt(int index) {
            int n = 0;
            Node target = head;
            while (target != null) {
                if (n == index) return target;
                n++;
                target = target.next;
            }
            throw new IndexOutOfBoundsException("getNodeAt: " + index);
        }


        /**
         * Relinks the neighbours and moves head or tail when the node sits at an end; the node's
         * own links are left as they were.
         */
        private void unlink(Node target) {
            if (target == head) {
                head = target.next;
            } else {
                target.prev.next = target.next;
            }
            if (target == tail) {
                tail = target.prev;
            } else {
                target.next.prev = target.prev;
            }
        }

        private boolean isEmpty() {
            return head == null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[ ");
            Node node  = head;
            while (node != null) {
                sb.append(node.value);
                node = node.next;
                if (node != null) {
                    sb.append(", ");
                }
            }
            sb.append(" ]");
            return sb.toString();
        }

        /**
         * Unlinks node by node, keeping a reference to next before each unlink, then clears head
         * and tail.
         */
        public void clear() {
            Node node = head;
            while (node != null) {
                Node next = node.next;
                unlink(node);
                node = next;
            }
            head = null;
            tail = null;
        }

    }

}

package com.altarel.IMP.activity.photocollageeditor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.GridSpacingItemDecoration;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.ToastHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

/**
 * A view controller for changing the media item selection of a collage.
 */
public final class PhotoCollageSelectorController extends ViewController implements View.OnClickListener,
        ViewPager.OnPageChangeListener, PhotoCollageView.DataSource {
    /** The preference key used to store the coach mark done flag. */
    private static final String COACH_MARK_DONE_FLAG = "collage.edit.layout.cm.done";

    /**
     * A simple container for a photo collage entry.
     */
    private static final class SelectionEntry {
        /**
         * One entry per registered media item, keyed by its global persistent ID. It keeps the
         * cell zoom, focus and orientation taken from a layout so they can be reapplied after the
         * layouts are rebuilt.
         */
        MediaItem    item;        // the media item reference
        boolean      selected;    // true if the cell properties were taken from a layout
        float        scale;       // the scale for this entry
        float        offsetX;     // the x offset for this entry
        float        offsetY;     // the y offset for this entry
        Orientation  orientation; // the orientation
        /**
         * Registration order, assigned in registerItems. selectionOrder sorts selected entries by
         * it.
         */
        int          position;    // the position in the photo grid
    }

    /**
     * The view holder used for photo tiles.
     */
    private final class PhotoTileViewHolder extends RecyclerView.ViewHolder {
        public ImageView    imageView;      // the image
        public ImageButton  checkmarkButton;// the checkmark button
        /**
         * Set on every bind and read by the tile's click listener to find the entry, so the
         * listener follows the holder through recycling.
         */
        private int         position;       // the position in the list
        private View selectedOverlay;// the view that indicates whether or not the cell is selected

        /**
         * Constructor.
         *
         * @param view The view for the cell.
         * @param imageView The image component of the cell.
         * @param checkmarkButton The checkmark button.
         * @param selectedOverlay The overlay that indicates whether or not the cell is selected.
         */
        public PhotoTileViewHolder(View view, ImageView imageView, ImageButton checkmarkButton,
                                   View selectedOverlay) {
            super(view);

            this.imageView = imageView;
            this.checkmarkButton = checkmarkButton;
            this.selectedOverlay = selectedOverlay;
        }
    }

    /**
     * The adapter that creates photo grid cell containers.
     */
    private final class PhotoGridAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // viewType is the layout resource ID returned by getItemViewType, so it is inflated
            // directly.
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);
            final ImageView imageView = view.findViewById(R.id.image);
            final ImageButton checkmarkButton = view.findViewById(R.id.checkmark);
            final View selectedOverlay = view.findViewById(R.id.selected_overlay);
            final View touchView = view.findViewById(R.id.touch);

            // The listener is installed once per created tile and reads the holder from the view
            // tag, so it always acts on the currently bound position.
            touchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoTileViewHolder holder = (PhotoTileViewHolder)v.getTag();
                    MediaItem item = entries.get(holder.position).item;
                    boolean isSelected = isSelected(item);

                    // The selection is kept between 1 and 9 items. Removing the last selected item
                    // is ignored, and adding beyond 9 only shows a toast.
                    if (isSelected && selectedEntries.size() < 2) {
                        // Only 1 entry left, do nothing.
                        return;
                    }
                    else if (!isSelected && selectedEntries.size() >= 9) {
                        // Trying to add a 10th item, block it.
                        ToastHelper.showOnce(getActivity(),
                                R.string.collage_editor_selecting_too_many_photos_toast);
                        return;
                    }

                    // The tile is updated in place rather than through the adapter. selectItem and
                    // deselectItem then rebuild the pager pages.
                    if (isSelected) {
                        holder.checkmarkButton.setSelected(false);
                        holder.selectedOverlay.setVisibility(View.GONE);

                        deselectItem(item);
                    }
                    else {
                        holder.checkmarkButton.setSelected(true);
                        holder.selectedOverlay.setVisibility(View.VISIBLE);

                        selectItem(item);
                    }
                }
            });

            PhotoTileViewHolder holder = new PhotoTileViewHolder(view, imageView, checkmarkButton,
                    selectedOverlay);
            view.setTag(holder);
            touchView.setTag(holder);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoTileViewHolder tileHolder = (PhotoTileViewHolder)holder;
            MediaItem item = entries.get(position).item;
            boolean isSelected = isSelected(item);

            tileHolder.position = position;
            tileHolder.imageView.setImageURL(item.getArtworkUrl());
            tileHolder.checkmarkButton.setSelected(isSelected);
            tileHolder.selectedOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            ((PhotoTileViewHolder)holder).imageView.cancelRequest();

            super.onViewRecycled(holder);
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource ID doubles as the view type, and every tile uses the same
            // layout.
            return R.layout.photo_collage_photo_selector_tile_layout;
        }

        @Override
        public int getItemCount() {
            // entriesById and entries are filled together in registerItems, while onBindViewHolder
            // indexes entries.
            return entriesById.size();
        }
    }

    /**
     * The collage page view pager adapter.
     */
    private final class CollagePagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.photo_collage_layout_variant_cell_layout, container, false);
            PhotoCollageView collageView = view.findViewById(R.id.collage_view);
            // The tag holds the page index, and every DataSource method casts it back to pick the
            // layout. It is set before refresh because refresh reads through the data source.
            collageView.setTag(position);
            collageView.setDataSource(PhotoCollageSelectorController.this);
            collageView.refresh();
            container.addView(view);
            // The root view itself is the page key; isViewFromObject compares identities.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            // Follows the current layouts list. When layouts is replaced, rebuildPager installs a
            // new adapter instead of notifying this one.
            return layouts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    // Pager Views
    private ViewPager pager;
    private CircleIndicator pageIndicator;
    private CollagePagerAdapter pagerAdapter;
    private ImageButton leftArrow;
    private ImageButton rightArrow;

    // Photo Selection Views
    private RecyclerView photosGrid;
    private PhotoGridAdapter photoAdapter;

    // The comparator used for ordering the selected item entries
    private Comparator<SelectionEntry> selectionOrder = new Comparator() {
        @Override
        public int compare(Object o, Object t1) {
            return compareEntries((SelectionEntry) o, (SelectionEntry) t1);
        }

        // Ascending by grid position, so selected items come back in grid order rather than the
        // order they were tapped. Example: positions 5, 1, 3 sort to 1, 3, 5.
        public int compareEntries(SelectionEntry a, SelectionEntry b) {
            if (b.position > a.position) {
                return -1;
            }
            else if (b.position < a.position) {
                return 1;
            }
            else {
                return 0;
            }
        }
    };

    /**
     * Counts every selection change, so selecting an item and then deselecting it counts one in
     * each counter.
     */
    private int addedCount;       // the added items count
    private int removedCount;     // the removed items count
    private Handler hideHandler;  // the handler used to postpone the coach mark
    private ArrayList<MediaItem> collageItems;    // the media items used to generate the layouts
    private int currentIndex;     // the current page index
    private int savedOrientation; // the saved orientation

    private Map<String, SelectionEntry> entriesById; // the map of media item entries by id
    private List<SelectionEntry> entries;            // the list of item entries
    private Map<String, SelectionEntry> selectedEntries; // the map of selected entries by media item id
    private List<PhotoCollageLayout> layouts;    // the list of available layout variants

    private CoachMarkPopover coachMark;     // the coach mark popover

    private boolean programmaticPaging = false; // true if page changed programmatically

    /**
     * Constructor.
     */
    public PhotoCollageSelectorController() {
        super();
        collageItems = new ArrayList<>(0);
        entriesById = new HashMap<>();
        entries = new ArrayList<>(0);
        selectedEntries = new HashMap<>();
        layouts = new ArrayList<>(0);
    }

    /**
     * @param collage The collage being edited.
     */
    public void setCollage(@NonNull PhotoCollage collage) {
        // Must be called before the content view is created, since onCreateContentView reads
        // layouts and currentIndex. The layouts list must be assigned before indexOfLayout, which
        // throws if the collage layout's name is not among the alternatives.
        PhotoCollageLayout layout = collage.getLayout();
        List<MediaItem> items = collage.getItems();

        // The items are the media items from the original collage. Lookup the alternative
        // layouts
        int cellCount = layout.getCellCount();
        layouts = PhotoCollageTemplates.getInstance().getAlternativeLayouts(layout);
        currentIndex = indexOfLayout(layout.getName());

        // Fresh collections, so registerItems starts positions at 0 and the lookups below find the
        // entries it has just created.
        entries = new ArrayList<>(items.size());
        entriesById = new HashMap<>(items.size());
        selectedEntries = new HashMap<>(cellCount);
        registerItems(collage.getItems());

        // Initiate the selected media item entries with the state of the layout.
        for (int i = 0; i < cellCount; ++i) {
            PhotoCollageCell c = layout.getCell(i);
            MediaItem item = c.mediaItem;

            if (item != null) {
                String itemId = item.getGlobalPersistentID();
                selectedEntries.put(item.getGlobalPersistentID(), entriesById.get(itemId));
            }
        }

        // Copies each filled cell's zoom, focus and orientation into its entry, marking it as
        // having cell properties.
        syncEntriesFromLayout(layout);
    }

    /**
     *
     * @return list of media items used to generate the current collage layout.
     */
    public List<MediaItem> getMediaItems() {
        return collageItems;
    }

    /**
     * @return the list of currently selected media items. The items are ordered as in the
     * underlying data source.
     */
    public List<MediaItem> getSelectedItems() {
        // Ordered by grid position, not by selection order; rebuildPager builds the new layout
        // from this order.
        ArrayList<SelectionEntry> selectedItemEntries =
                new ArrayList<>(selectedEntries.values());

        Collections.sort(selectedItemEntries, selectionOrder);

        ArrayList<MediaItem> selectedMediaItems =
                new ArrayList<>(selectedItemEntries.size());

        for (SelectionEntry entry : selectedItemEntries) {
            selectedMediaItems.add(entry.item);
        }

        return selectedMediaItems;
    }

    /**
     * @return the currently selected layout.
     */
    public PhotoCollageLayout getCurrentLayout() {
        // Valid only once layouts is non-empty, which requires setCollage to have run.
        return layouts.get(currentIndex);
    }

    /**
     * @return how many new items were added to the selection.
     */
    public int getAddedCount() {
        return addedCount;
    }

    /**
     * @return how many items were removed from the selection.
     */
    public int getRemovedCount() {
        return removedCount;
    }

    // ----------------------------------------------------------------------------------------
    // region Override for ViewController
    // ----------------------------------------------------------------------------------------

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Dark_Dialog_Phone;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_collage_photo_selector_layout, container, false);
        Resources r = getResources();
        View backButton = view.findViewById(R.id.back_button);

        backButton.setOnClickListener(this);

        TextView title = view.findViewById(R.id.title);

        title.setText(R.string.edit);

        Button rightButton = view.findViewById(R.id.right_button);

        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        leftArrow = view.findViewById(R.id.left_arrow);
        leftArrow.setOnClickListener(this);
        rightArrow = view.findViewById(R.id.right_arrow);
        rightArrow.setOnClickListener(this);
        pagerAdapter = new CollagePagerAdapter();
        pager = view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        pageIndicator = view.findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        // Opens on the collage's own layout without animating through the pages before it.
        pager.setCurrentItem(currentIndex, false);

        // Determine the grid span based on the device type.
        int gridSpan = isPhone() ? 4 : 5;
        int horzSpacing = r.getDimensionPixelSize(
                R.dimen.photo_collage_photos_selector_grid_h_spacing);
        int vertSpacing = r.getDimensionPixelSize(
                R.dimen.photo_collage_photos_selector_grid_v_spacing);
        // The same span as the GridLayoutManager below, 4 on phones and 5 otherwise, so the
        // spacing matches the columns.
        GridSpacingItemDecoration offsets = new GridSpacingItemDecoration(horzSpacing, vertSpacing, gridSpan);

        // Adds a bottom inset equal to the dialog button height below the grid content.
        offsets.setInsets(0, 0, 0, r.getDimensionPixelSize(R.dimen.rpc_dialog_button_height));

        // Set up the photo grid.
        photosGrid = view.findViewById(R.id.photos_grid);
        photosGrid.setHasFixedSize(true);
        photosGrid.setLayoutManager(new GridLayoutManager(getContext(), gridSpan));
        photosGrid.addItemDecoration(offsets);
        photosGrid.setAdapter(photoAdapter = new PhotoGridAdapter());

        // Hide the arrows as necessary
        updateArrowVisibility();
        updateIndicatorVisibility();

        return view;
    }

    /**
     * The coach mark is dismissed and the pages are released first, because recycleCollageViews
     * still needs pager before the outlets are cleared.
     */
    @Override
    public void onDestroyView() {
        // Remove the coach mark as necessary.
        dismissCoachMark();

        // Release the views
        recycleCollageViews();

        // Release the outlets
        pageIndicator = null;
        // Unregistered before the reference is dropped so the pager no longer calls back into this
        // controller.
        pager.removeOnPageChangeListener(this);
        pager = null;
        pagerAdapter = null;
        leftArrow = null;
        rightArrow = null;
        photosGrid = null;
        photoAdapter = null;

        super.onDestroyView();
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // Lock the orientation to portrait.
        Activity activity = getActivity();

        // Saved so onHidden can restore whatever orientation the activity had before it was locked
        // to portrait.
        savedOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Resume the cells in the pager
        resumeCollageViews();

        // If the coach mark was not shown, show it.
        if (!AppConfig.getBoolean(COACH_MARK_DONE_FLAG, false)) {
            // The flag is set only when the delayed show actually runs. If the controller is
            // hidden within the 200 ms, dismissCoachMark cancels the callback and the coach mark
            // is offered again next time.
            hideHandler = new Handler();
            hideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideHandler = null;
                    AppConfig.putBoolean(COACH_MARK_DONE_FLAG, true);
                    showCoachMark();
                }
            }, 200);
        }
    }

    /**
     * Mirrors onVisible: cancels the coach mark, releases the pages and restores the saved
     * orientation.
     */
    @Override
    protected void onHidden() {
        // Hide the coach mark as necessary.
        dismissCoachMark();

        // Release the views
        recycleCollageViews();

        // Restore the original orientation
        getActivity().setRequestedOrientation(savedOrientation);

        super.onHidden();
    }

    /**
     * Releases only the pages currently attached to the pager; resumeCollageViews refreshes the
     * same set.
     */
    private void recycleCollageViews() {
        // Pause the collage views
        int cellCount = pager.getChildCount();
        for (int i = 0; i < cellCount; ++i) {
            View child = pager.getChildAt(i);
            PhotoCollageView view = child.findViewById(R.id.collage_view);
            if (view != null) {
                view.release();
            }
        }
    }

    // endregion

    // ----------------------------------------------------------------------------------------
    // region Handler for View.OnClickListener
    // ----------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.back_button) {
            dismiss(RESULT_CANCEL);
        }
        else if (id == R.id.right_button) {
            dismiss(RESULT_OK);
        }
        else if (id == R.id.left_arrow) {
            showPreviousPage();
        }
        else if (id == R.id.right_arrow) {
            showNextPage();
        }
    }

    // endregion

    // ----------------------------------------------------------------------------------------
    // region Handler for pager paging.
    // ----------------------------------------------------------------------------------------
    /**
     * @return true if page changed programmatically.
     */
    public boolean isProgrammaticPaging() {
        return programmaticPaging;
    }

    private void setProgrammaticPaging(boolean value) {
        programmaticPaging = value;
    }

    /**
     * There is no bounds check here; the arrow that would leave the range is hidden, and ViewPager
     * clamps the index.
     */
    private void showPreviousPage() {
        setProgrammaticPaging(true);
        pager.setCurrentItem(pager.getCurrentItem()-1, true);
    }

    private void showNextPage() {
        setProgrammaticPaging(true);
        pager.setCurrentItem(pager.getCurrentItem()+1, true);
    }

    private void updateArrowVisibility() {
        // INVISIBLE rather than GONE keeps the arrows' space in the layout. The left arrow shows
        // from page 1 on, and the right arrow hides on the last page.
        leftArrow.setVisibility(currentIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(currentIndex >= layouts.size()-1 ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateIndicatorVisibility() {
        pageIndicator.setVisibility(layouts.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    // endregion

    // ----------------------------------------------------------------------------------------
    // region Coach mark handling
    // ----------------------------------------------------------------------------------------

    private void showCoachMark() {
        // Reuses an existing popover and anchors it to the page indicator.
        if (coachMark == null) {
            coachMark = new CoachMarkPopover();
        }

        coachMark.setPlacement(3);
        coachMark.setTitleResId(R.string.collage_scenes_coach_mark_title);
        coachMark.setBodyResId(R.string.collage_scenes_coach_mark_message);
        coachMark.setButtonResId(R.string.realtimes_coach_mark_popup_dismiss_button_text);
        coachMark.show(pageIndicator, null);
    }

    private void dismissCoachMark() {
        // Cancels a show that is still pending from onVisible.
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
            hideHandler = null;
        }

        if (coachMark != null) {
            coachMark.dismiss();
        }
        coachMark = null;
    }

    // endregion

    // ----------------------------------------------------------------------------------------
    // region Photo selection handling.
    // ----------------------------------------------------------------------------------------

    private boolean isSelected(MediaItem item) {
        return selectedEntries.get(item.getGlobalPersistentID()) != null;
    }

    /**
     * Counts and rebuilds only when the selection actually changes, so repeated calls are no-ops.
     */
    private void selectItem(@NonNull MediaItem item) {
        if (!isSelected(item)) {
            String id = item.getGlobalPersistentID();
            SelectionEntry entry = entriesById.get(id);

            selectedEntries.put(id, entry);
            addedCount += 1;
            rebuildPager();
        }
    }

    private void deselectItem(@NonNull MediaItem item) {
        SelectionEntry removed = selectedEntries.remove(item.getGlobalPersistentID());

        if (removed != null) {
            removedCount += 1;
            rebuildPager();
        }
    }

    /**
     * Builds a new layout from the sorted selection, keeps the border and spacing of the page
     * being shown, then replaces the list of alternatives. indexOfLayout throws if the created
     * layout's name is not among its alternatives.
     */
    private void rebuildPager() {
        PhotoCollageLayout currentLayout = getCurrentLayout();
        List<MediaItem> selectedItems = getSelectedItems();
        PhotoCollageLayout newLayout = PhotoCollageTemplates.getInstance().createLayout(selectedItems);

        // Copy the properties of the current collage showing in the pager.
        newLayout.setBorder(new PhotoCollageBorder(currentLayout.getBorder()));
        newLayout.setSpacing(currentLayout.getSpacing());

        layouts = PhotoCollageTemplates.getInstance().getAlternativeLayouts(newLayout);
        currentIndex = indexOfLayout(newLayout.getName());

        // Must run after layouts is replaced and before the new adapter instantiates any page.
        applySelectionToLayouts();

        // Use the modified list of layouts in the pager.
        pager.setAdapter(null);
        // The page count and contents change entirely, so the adapter is replaced and the
        // indicator is reattached to it.
        pagerAdapter = new CollagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
        pager.setCurrentItem(currentIndex, false);

        updateIndicatorVisibility();
        updateArrowVisibility();

        // Refreshes the pages that setCurrentItem has just attached.
        resumeCollageViews();
    }

    /**
     * Cells without a media item are skipped. Every item in the layout needs a registered entry,
     * because the lookup result is written to directly.
     */
    private void syncEntriesFromLayout(PhotoCollageLayout layout) {
        int cellCount = layout.getCellCount();

        for (int i = 0; i < cellCount; ++i) {
            PhotoCollageCell cell = layout.getCell(i);
            MediaItem item = cell.mediaItem;

            if (item != null) {
                String key = item.getGlobalPersistentID();
                SelectionEntry entry = entriesById.get(key);

                entry.scale = cell.zoom;
                entry.offsetX = cell.focusX;
                entry.offsetY = cell.focusY;
                entry.orientation = layout.getCell(i).getOrientation();
                entry.selected = true;
            }
        }
    }

    private void applySelectionToLayouts() {
        for (PhotoCollageLayout layout : layouts) {
            copySelectionTo(layout);
        }
    }

    /**
     * Properties are copied only when the item has a cell in this layout, the entry has cell
     * properties and the cell orientation matches. Otherwise the layout keeps its own cell values.
     * Newly added items never have properties, so they always keep the defaults.
     */
    private void copySelectionTo(PhotoCollageLayout layout) {
        for (SelectionEntry entry : selectedEntries.values()) {
            int index = layout.indexOfItem(entry.item);

            // Only copy the properties if the cell still exists AND the entry has cell properties
            // AND if the orientation hasn't changed.
            if (index != -1 && entry.selected &&
                    layout.getCell(index).getOrientation() == entry.orientation) {
                PhotoCollageCell cell = layout.getCell(index);

                cell.zoom = entry.scale;
                cell.focusX = entry.offsetX;
                cell.focusY = entry.offsetY;
            }
        }
    }

    // endregion

    // ----------------------------------------------------------------------------------------
    // region Helper methods
    // ----------------------------------------------------------------------------------------

    private void registerItems(@NonNull List<MediaItem> items) {
        // Positions continue from the current map size, so a later call appends. With 3 items
        // registered, the next list gets positions 3, 4 and so on.
        int position = entriesById.size();

        for (MediaItem item : items) {
            SelectionEntry entry = new SelectionEntry();

            entry.item = item;
            entry.position = position;

            entriesById.put(item.getGlobalPersistentID(), entry);
            entries.add(entry);

            position += 1;
        }
    }

    /**
     * @return the layout index for the given template name.
     */
    private int indexOfLayout(@NonNull String layoutName) {
        // Linear search returning the first layout with a matching name.
        int index = 0;

        for (PhotoCollageLayout layout : layouts) {
            if (layout.getName().equals(layoutName)) {
                return index;
            }

            index += 1;
        }

        throw new IllegalStateException();
    }

    private void resumeCollageViews() {
        int cellCount = pager.getChildCount();
        for (int i = 0; i < cellCount; ++i) {
            View child = pager.getChildAt(i);
            PhotoCollageView view = child.findViewById(R.id.collage_view);
            if (view != null) {
                view.refresh();
            }
        }
    }

    // endregion

    // ----------------------------------------------------------------------------------------
    // region Handler for ViewPager.OnPageChangeListener
    // ----------------------------------------------------------------------------------------

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do here.
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps currentIndex in step with swipes and arrow taps; getCurrentLayout and rebuildPager
        // read it.
        currentIndex = position;
        updateArrowVisibility();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // endregion

    // ----------------------------------------------------------------------------------------
    // region Handler for PhotoCollageView.DataSource
    // ----------------------------------------------------------------------------------------

    @Override
    public int getCellCount(PhotoCollageView view) {
        // The tag is the page index set in instantiateItem.
        return layouts.get((int)view.getTag()).getCellCount();
    }

    @Override
    public PhotoCollageCell getCell(PhotoCollageView view, int index) {
        return layouts.get((int)view.getTag()).getCell(index);
    }

    @Override
    public float getRatio(PhotoCollageView view) {
        return layouts.get((int)view.getTag()).getRatio();
    }

    @Override
    public PhotoCollageBorder getBorder(PhotoCollageView view) {
        return layouts.get((int)view.getTag()).getBorder();
    }

    @Override
    public float getSpacing(PhotoCollageView view) {
        return layouts.get((int)view.getTag()).getSpacing();
    }

    @Override
    public List<PhotoCollageOverlay> getOverlays(PhotoCollageView view) {
        // The selector pages draw no overlays.
        return null;
    }

    // endregion
}

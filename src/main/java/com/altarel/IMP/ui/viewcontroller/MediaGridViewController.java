/*
 * Shows the results of a media library query as a grid of square tiles, grouped into sections with
 * headers, so the user can select media. A table view pulls rows and headers through
 * getNumberOfSections, getNumberOfRowsForSection, getRowView and getSectionHeaderView, each of
 * which reads the current query results. Queries start from a default descriptor;
 * onWillQueryWithQueryDescriptor sets the properties to fetch, and onQueryDidEnd can then scroll
 * to a stored release date. Tile taps and header gestures change the shared selection, and each
 * change ends with reloadData so that every tile and header is bound again from that selection.
 * Header views carry their section index in their tag, and the gesture callbacks read it back from
 * there.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.ui.view.GridRowView;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.view.mediatiles.MediaTile;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.RealTimesSDK.R;

import java.util.Date;
import java.util.List;

/**
 * Subclasses inherit the query setup, grid layout and selection handling, and may override
 * getMediaTypesToQuery to change which media groups are queried.
 */
public abstract class MediaGridViewController extends MediaContentViewController implements MediaSectionHeaderView.SectionHeaderDelegate, MediaTile.OnClickHandler
{
    /*
     * data
     */
    private static final int VIEW_TYPE_ITEM = 0;

    private static final int VIEW_TYPE_SECTION_HEADER = 0;

    /**
     * Null means no scroll. It is read after each query ends with state 1, and nothing here clears
     * it, so every later query that ends that way scrolls again.
     */
    private Date mScrollToDate;
    
    /*
     * behavior
     */
    public void setScrollToDate(@Nullable Date releaseDate)
    {
        // Passing null turns off the scroll that happens after a query.
        mScrollToDate = releaseDate;
    }

    /**
     * Enables selection of grid items.
     */
    @Override
    protected void onVisible()
    {
        super.onVisible();

        // Selection mode is on whenever the controller is visible, so bindCellViewToMediaEntity
        // marks selectable tiles and headers show their multi-select state.
        setSelectionMode(true);
    }

    /*
    * Modal implementation
    */
    @Override
    public int getModalTheme()
    {
        return R.style.Theme_RPC_Light_Dialog_Phone;
    }

    @Override
    protected int getViewResourceID()
    {
        return R.layout.media_dialog_layout;
    }

    protected String getSelectedItemsInfoText()
    {
        // A count of 0 picks the "no items" string. A count of 1 passes the literal 1 to the
        // singular string, and any other count, such as 5, is passed to the plural string.
        int selectionCount = getSelection().size();
        if (selectionCount == 0) {
            return getString(R.string.cv_no_items_selected);
        } else if (selectionCount == 1) {
            return getString(R.string.cv_selected_item, 1);
        } else {
            return getString(R.string.cv_selected_items, selectionCount);
        }
    }

    /* Event Handlers */

    @Override
    public void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView sectionHeaderView)
    {
        MediaContentQueryResult queryResults = getCurrentQueryResults();
        // The tag holds the section index, set in newSectionHeaderView and reset on every bind, so
        // a recycled header reports its current section; a header without an Integer tag would
        // make this cast fail.
        int sectionIndex = (Integer) sectionHeaderView.getTag();
        int itemCount = queryResults.getSection(sectionIndex).getItemCount();

        // Changes are wrapped in a batch, and reloadData redraws tiles and header states once
        // after the batch ends. Entities that are not selectable are skipped, so a section can
        // stay partly selected after "select all".
        beginBatchSelection();
        for (int i = 0; i < itemCount; i++) {
            MediaEntity entity = queryResults.getEntityAt(sectionIndex, i);
            if (isMediaEntitySelectable(entity)) {
                selectMediaEntity(entity);
            }
        }
        endBatchSelection();
        reloadData();
    }

    @Override
    public void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView sectionHeaderView)
    {
        MediaContentQueryResult queryResults = getCurrentQueryResults();
        int sectionIndex = (Integer) sectionHeaderView.getTag();
        int itemCount = queryResults.getSection(sectionIndex).getItemCount();

        beginBatchSelection();
        for (int i = 0; i < itemCount; i++) {
            MediaEntity entity = queryResults.getEntityAt(sectionIndex, i);
            // Unlike select-all, this deselects every entity in the section without checking
            // whether it is selectable.
            deselectMediaEntity(entity);
        }
        endBatchSelection();
        reloadData();
    }

    @Override
    public void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView sectionHeaderView)
    {
    }

    @Override
    public boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView sectionHeaderView)
    {
        return true;
    }

    @Override
    protected boolean shouldEnableContentOverlay()
    {
        return false;
    }

    @Override
    protected boolean shouldRequeryForMediaLibraryChange(
        MediaLibraryNotification<ManagedEntity> note,
        MediaContentQueryDescriptor descr)
    {
        // we do not requery for media library changes
        return false;
    }

    /**
     * Called for every header bind. Outside selection mode it only turns multi-select off, without
     * counting anything.
     */
    protected void onUpdateSectionHeaderMultiSelectState(MediaSectionHeaderView sectionHeaderView)
    {
        if (isSelectionMode()) {
            MediaContentQueryResult queryResults = getCurrentQueryResults();
            int sectionIndex = (Integer) sectionHeaderView.getTag();
            int itemCount = queryResults.getSection(sectionIndex).getItemCount();

            // update section header state based on current selection state
            int selectedItemCount = 0;
            for (int i = 0; i < itemCount; i++) {
                MediaEntity mediaEntity = queryResults.getEntityAt(sectionIndex, i);
                if (isMediaEntitySelected(mediaEntity)) {
                    selectedItemCount += 1;
                }
            }

            // 0 = none selected, 1 = some selected, 2 = all selected
            int state;
            if (selectedItemCount == 0) {
                state = 0;
            } else if (selectedItemCount == itemCount) {
                state = 2;
            } else {
                state = 1;
            }

            sectionHeaderView.setSelectedState(state);
            sectionHeaderView.setMultiSelectModeActive(true);
        } else {
            sectionHeaderView.setMultiSelectModeActive(false);
        }
    }

    /*
     * media content query
     */

    @Override
    protected MediaContentQuery createContentQuery()
    {
        return new MediaContentQuery();
    }

    @Override
    protected Object getDefaultQueryDescriptorKey()
    {
        // There is only one default key, and getDefaultQueryDescriptorForKey ignores the key it
        // receives.
        return 0;
    }

    @Override
    protected MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object key)
    {
        // The group flags come from getMediaTypesToQuery, so a subclass's override reaches the
        // query here. All other settings are fixed, and empty results are allowed, so the grid can
        // show zero sections.
        MediaContentQueryDescriptor qd = new MediaContentQueryDescriptor();
        qd.setGroupFlags(getMediaTypesToQuery());
        qd.setSortOrder(0);
        qd.setFlags(33803);
        qd.setQueryOptions(new SortOption(0, false));
        qd.setExcludeVirtual(true);
        qd.setAllowEmpty(true);
        return qd;
    }


    @Override
    protected void onWillQueryWithQueryDescriptor(@NonNull MediaContentQueryDescriptor queryDescriptor)
    {
        // A new PropertySet replaces any properties on the descriptor. It holds what
        // SectionsGenerator reports for the descriptor's sort option, plus the three item
        // properties added below.
        PropertySet props = new PropertySet();

        props.addAll(SectionsGenerator.propertiesFor(queryDescriptor.getQueryOptions()));
        props.add(MediaItem.mediaType);
        props.add(MediaItem.PROPERTY_SHARE_STATE);
        props.add(MediaItem.localFileOrigin);
        queryDescriptor.setProperties(props);
    }

    @Override
    protected void onQueryDidEnd(MediaContentQuery query, MediaContentQueryResult results, Exception e, int queryState)
    {
        // The base class handles the results first, so the scroll works on the data just returned.
        // Only queryState 1 triggers the scroll.
        super.onQueryDidEnd(query, results, e, queryState);

        if (queryState == 1) {
            if (mScrollToDate != null) {
                scrollToMediaItemWithReleaseDate(mScrollToDate);
            }
        }
    }

    /*
     * media collection view
     */
    protected MediaSectionHeaderView newSectionHeaderView(Context context, ViewGroup parent, int sectionIndex)
    {
        // The header is inflated without attaching it to the parent, which leaves adding it to the
        // table view. The tag and delegate let the gesture callbacks find both the section and
        // this controller.
        MediaSectionHeaderView mediaSectionHeaderView = (MediaSectionHeaderView)
            LayoutInflater.from(context).inflate(R.layout.photo_video_dialog_section_header, parent, false);
        mediaSectionHeaderView.setTag(sectionIndex);
        mediaSectionHeaderView.setDelegate(this);
        return mediaSectionHeaderView;
    }

    protected void bindSectionHeaderView(MediaSectionHeaderView sectionHeaderView, int sectionIndex)
    {
        Section section = getCurrentQueryResults().getSection(sectionIndex);

        sectionHeaderView.setTitle(section.getTitle());
        sectionHeaderView.setSubtitle(section.getSubtitle());

        // The tag is set again because a recycled header may have been created for a different
        // section.
        sectionHeaderView.setTag(sectionIndex);
    }

    protected ViewGroup newRowView(Context context)
    {
        // Rows fill the parent's width and wrap their height, and an aspect ratio of 1 makes each
        // cell square.
        GridRowView rowView = new GridRowView(context);
        rowView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        rowView.setColumnSpacing(getResources().getDimensionPixelSize(R.dimen.mcv_grid_padding_h));
        rowView.setCellAspectRatio(1.f);

        return rowView;
    }

    protected GenericMediaTileView newCellView(Context context)
    {
        // Every tile sends its clicks to onClick below, and the tile's own date label is hidden.
        GenericMediaTileView cellView = new GenericMediaTileView(context);

        cellView.setClickable(true);
        cellView.setOnClickHandler(this);
        cellView.setShowsDate(false);
        return cellView;
    }

    @Override
    public void onClick(View view, int area)
    {
        // The view is assumed to be a cell built by newCellView. The area argument is ignored, so
        // a tap anywhere on the tile has the same effect.
        GenericMediaTileView tileView = (GenericMediaTileView) view;
        MediaEntity mediaEntity = tileView.getMediaEntity();

        MediaContentQueryResult content = getCurrentQueryResults();
        // A tap on the expand tile of a sectioned result opens that section. Any other tap toggles
        // the tile's entity in the selection and redraws.
        if (content.hasSections() && tileView.isExpandable()) {
            setSectionExpanded(tileView.getSection(), true);
        }
        else {
            if (isMediaEntitySelected(mediaEntity)) {
                deselectMediaEntity(mediaEntity);
            } else {
                selectMediaEntity(mediaEntity);
            }
            reloadData();
        }
    }

    protected void bindCellViewToExpandableSection(@NonNull GenericMediaTileView cellView, @NonNull Section section, @NonNull MediaItem lastExpandedAsset)
    {
        // Example: with 20 items and a collapsed size of 8, the expand tile sits at index 7 and
        // shows 20 - 8 + 1 = 13, which is its own item plus the 12 hidden ones.
        int remainderSizeAfterExpansion = section.getItemCount() - getCollapsedSectionSize() + 1;
        cellView.setMediaEntity(lastExpandedAsset);
        cellView.setSection(section);
        cellView.setEnabled(true);
        cellView.setTouchable(true);
        cellView.setExpandToMoreCount(remainderSizeAfterExpansion);
    }

    protected void bindCellViewToMediaEntity(GenericMediaTileView cellView, MediaEntity mediaEntity)
    {
        // In selection mode an unselectable entity is disabled, and its touchable flag is left as
        // it was. Otherwise the tile is enabled and touchable. Only an entity that is both in
        // selection mode and selectable shows a selected state.
        MediaContentQueryDescriptor queryDescriptor = getCurrentQueryResultsDescriptor();
        boolean isSelectionMode = isSelectionMode();
        boolean isSelectableMediaEntity = isMediaEntitySelectable(mediaEntity);

        cellView.setDevice(queryDescriptor.getDevice());
        cellView.setDeviceTypeMask(queryDescriptor.getFlags());
        cellView.setMediaEntity(mediaEntity);
        // This clears a section left by bindCellViewToExpandableSection when the cell was last
        // used as an expand tile.
        cellView.setSection(null);


        if (isSelectionMode && isSelectableMediaEntity == false) {
            cellView.setEnabled(false);
        }
        else {
            cellView.setEnabled(true);
            cellView.setTouchable(true);
        }

        if (isSelectionMode && isSelectableMediaEntity) {
            cellView.setSelectable(true);
            cellView.setSelected(isMediaEntitySelected(mediaEntity));
        } else {
            cellView.setSelectable(false);
        }
    }

    /*
     * section collection view
     */

    @Override
    public int getNumberOfSections()
    {
        return getCurrentQueryResults().getSectionCount();
    }

    @Override
    public int getNumberOfRowsForSection(int sectionIndex)
    {
        // The item count is capped at the collapsed size when a section is larger than that and
        // not expanded. The number of rows then rounds up. Example: 13 items in 4 columns gives 13
        // / 4 = 3, and 12 < 13 adds a fourth row. Zero items gives 0 rows without dividing.
        MediaContentQueryResult queryResults = getCurrentQueryResults();
        int itemCount;

        if (queryResults.hasSections()) {
            Section section = queryResults.getSection(sectionIndex);
            itemCount = section.getItemCount();
            if (itemCount > getCollapsedSectionSize()) {
                if (!isSectionExpanded(section))
                    itemCount = getCollapsedSectionSize();
            }
        } else {
            itemCount = queryResults.getCount();
        }

        int rowCount = 0;
        if (itemCount > 0) {
            int columnCount = getNumberOfDisplayedColumns();
            rowCount = itemCount / columnCount;

            // account for remainder
            if ((columnCount * rowCount) < itemCount) {
                rowCount += 1;
            }
        }

        return rowCount;
    }

    @Override
    public View getRowView(int sectionIndex, int rowIndex, View recycledRowView, ViewGroup parent)
    {
        MediaContentQueryResult queryResults = getCurrentQueryResults();
        int columnCount = getNumberOfDisplayedColumns();
        boolean hasSections = queryResults.hasSections();
        Section section = queryResults.getSection(sectionIndex);
        List<MediaEntity> mediaEntities = queryResults.getSectionEntities(sectionIndex);
        int itemCount = mediaEntities.size();
        int collapsibleExpandedSectionSize = getCollapsedSectionSize();
        // This is true only when a section is larger than the collapsed size and not expanded. In
        // that case only the first collapsed-size items are shown, and the last of them becomes
        // the expand tile.
        boolean isCollapsibleExpandedSection =
            (hasSections && section != null && itemCount > collapsibleExpandedSectionSize && !isSectionExpanded(section));

        int displayedItemCount = isCollapsibleExpandedSection
            ? Math.min(itemCount, collapsibleExpandedSectionSize)
            : itemCount;

        ViewGroup rowView;
        // A new row gets exactly one cell per displayed column, and a recycled row reuses the
        // cells it was built with.
        if (recycledRowView == null) {
            Context context = getActivity();
            rowView = newRowView(context);

            for (int i = 0; i < columnCount; i++) {
                rowView.addView(newCellView(context));
            }
        } else {
            rowView = (ViewGroup) recycledRowView;
        }

        // Example: with 4 columns, a collapsed size of 8 and 20 items, row 1 covers indices 4 to
        // 7, and index 7 is bound as the expand tile.
        int mediaEntityIndex = rowIndex * columnCount;
        for (int i = 0; i < columnCount; i++) {
            GenericMediaTileView cellView = (GenericMediaTileView)rowView.getChildAt(i);
            // Cells past the last displayed item are hidden, which leaves the last row partly
            // empty. Each cell is refreshed whether or not it is hidden.
            if (mediaEntityIndex < displayedItemCount) {
                if (isCollapsibleExpandedSection && mediaEntityIndex == collapsibleExpandedSectionSize - 1) {
                    bindCellViewToExpandableSection(cellView, section, (MediaItem)mediaEntities.get(mediaEntityIndex));
                }
                else {
                    bindCellViewToMediaEntity(cellView, mediaEntities.get(mediaEntityIndex));
                }
                cellView.setVisibility(View.VISIBLE);
            } else {
                cellView.setVisibility(View.INVISIBLE);
            }
            cellView.refresh();

            mediaEntityIndex += 1;
        }

        // the last row of a section gets no bottom padding
        int paddingBottom;
        if (!hasSections && mediaEntityIndex >= itemCount) {
            paddingBottom = 0;
        } else if (hasSections && mediaEntityIndex >= displayedItemCount) {
            paddingBottom = 0;
        } else {
            paddingBottom = getResources().getDimensionPixelSize(R.dimen.mcv_grid_padding_v);
        }

        rowView.setPadding(0, 0, 0, paddingBottom);
        return rowView;
    }

    @Override
    public int getRowViewType(int sectionIndex, int rowIndex)
    {
        // Every row uses the same layout, so one row type is enough for recycling.
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getRowViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasHeaderForSection(int sectionIndex)
    {
        MediaContentQueryResult queryResults = getCurrentQueryResults();
        // Every section gets the same answer: a header appears only when the results are sectioned
        // and not empty.
        return queryResults.hasSections() && !queryResults.isEmpty();
    }

    @Override
    public View getSectionHeaderView(int sectionIndex, View recycledSectionHeaderView, ViewGroup parent)
    {
        MediaSectionHeaderView headerView;
        // New and recycled headers are both bound and given their multi-select state, so a reused
        // header never keeps another section's title or selection.
        if (recycledSectionHeaderView == null)
            headerView = newSectionHeaderView(getActivity(), parent, sectionIndex);
        else
            headerView = (MediaSectionHeaderView) recycledSectionHeaderView;

        bindSectionHeaderView(headerView, sectionIndex);
        onUpdateSectionHeaderMultiSelectState(headerView);

        return headerView;
    }

    @Override
    public int getSectionHeaderViewType(int sectionIndex)
    {
        return VIEW_TYPE_SECTION_HEADER;
    }

    @Override
    public int getSectionHeaderViewTypeCount()
    {
        return 1;
    }

    @Override
    public void prepareViewForReuse(View view)
    {
        // Any image loading is stopped before a tile or header is recycled for another position.
        cancelImageLoading(view);
    }

    @Override
    public List<TableView.IndexEntry> getSectionIndexEntries()
    {
        return MediaIndexBuilder.buildIndex(getCurrentQueryResults(), getCurrentQueryResultsDescriptor(),
            60, 2);
    }

    protected int getMediaTypesToQuery()
    {
        // This value becomes the descriptor's group flags in getDefaultQueryDescriptorForKey;
        // subclasses override it to query other media groups.
        return 130816;
    }
}

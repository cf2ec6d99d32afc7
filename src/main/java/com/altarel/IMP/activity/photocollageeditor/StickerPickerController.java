/*
 * Shows the sticker picker: a modal screen with a grid of stickers split into one section per
 * group, and a horizontal strip of group icons. Both lists stay hidden until CloudStickersManager
 * reports READY, which shows the content; PREPARING shows the progress bar, and any other state
 * shows the error message. Tapping a group icon smooth-scrolls the grid to that group's header.
 * Scrolling the grid by hand moves the strip's selection to the group at the top, and the
 * scrolling flag keeps the two from driving each other. Tapping a sticker stores it and dismisses
 * with RESULT_OK, and the screen is held in portrait while visible.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

import java.util.List;

public final class StickerPickerController extends ViewController implements View.OnClickListener, CloudStickersManager.StateListener
{
    /**
     * Set only when a sticker tile is tapped, just before dismissing with RESULT_OK; null
     * otherwise.
     */
    @Nullable
    public Sticker getSelectedSticker()
    {
        return selectedSticker;
    }

    @Override
    public int getModalTheme()
    {
        return R.style.Theme_RPC_Dark_Dialog_Phone;
    }
    
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.photo_collage_stickers_layout, parent, false);

        view.findViewById(R.id.back_button).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.collage_stickers_editor_title);
        progressView = ((FadingProgressBar) view.findViewById(R.id.progress_view));
        errorMessage = ((TextView) view.findViewById(R.id.error_message));

        // Groups must be loaded before the StickerAdapter is built, because its constructor
        // computes section positions from them.
        loadGroups();
    
        stickerAdapter = new StickerAdapter();
        // Five columns on phones and seven otherwise. The span lookup and the spacing decoration
        // both read this value, so it must be set before the grid lays out.
        spanCount = isPhone() ? 5 : 7;

        // Both spacings are 16dp converted to pixels and truncated to whole pixels. The first is
        // shared out between columns; the second goes below headers and sticker rows.
        int groupSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        int sectionSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setSpanSizeLookup(new StickerSpanLookup());

        stickersGrid = (RecyclerView) view.findViewById(R.id.stickers_grid);
        stickersGrid.setHasFixedSize(true);
        stickersGrid.setLayoutManager(layoutManager);
        stickersGrid.addItemDecoration(new SpacingDecoration(groupSpacing, sectionSpacing));
        stickersGrid.addOnScrollListener(new ScrollListener());
        stickersGrid.setAdapter(stickerAdapter);
        // The grid and the strip start hidden; onStateChanged shows them once stickers are READY,
        // or shows the error message instead.
        stickersGrid.setVisibility(View.GONE);

        // Create the horizontal list of sticker groups
        groupAdapter = new GroupAdapter();
        groupsList = (RecyclerView) view.findViewById(R.id.groups_list);
        groupsList.setHasFixedSize(true);
        groupsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        groupsList.setAdapter(groupAdapter);
        groupsList.setVisibility(View.GONE);

        // The listener is registered last, after every view and adapter field that onStateChanged
        // touches has been assigned.
        CloudStickersManager.addListener(this);

        return view;
    }

    private void showContent()
    {
        // Reloading resets the selected group to the first one. It must come before
        // rebuildPositions, which sizes its section tables from the new groups.
        loadGroups();

        errorMessage.setVisibility(View.GONE);
        stickersGrid.setVisibility(View.VISIBLE);
        groupsList.setVisibility(View.VISIBLE);

        // Positions are rebuilt before the notify, so the grid reads its new item count against
        // up-to-date section tables.
        stickerAdapter.rebuildPositions();
        stickerAdapter.notifyDataSetChanged();

        groupAdapter.notifyDataSetChanged();
    }

    private void showError()
    {
        stickersGrid.setVisibility(View.GONE);
        groupsList.setVisibility(View.GONE);
        errorMessage.setVisibility(View.VISIBLE);
    }

    private void loadGroups()
    {
        groups = StickerRepository.getStickerGroups();
        selectedGroup = groups.isEmpty() ? null : groups.get(0);
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering first stops state callbacks from reaching views that are released next;
        // onStateChanged also checks progressView for null for the same reason.
        CloudStickersManager.removeListener(this);

        stickersGrid = null;
        groupsList = null;
        progressView = null;
        groups = null;

        super.onDestroyView();
    }

    @Override
    protected void onVisible()
    {
        super.onVisible();

        Activity activity = getActivity();
        // The requested orientation is saved and portrait is forced while the picker is visible.
        // onHidden restores the saved value, so the two calls must stay paired.
        savedOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onHidden()
    {
        getActivity().setRequestedOrientation(savedOrientation);

        super.onHidden();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.back_button)
        {
            dismiss(RESULT_CANCEL);
        }
    }

    @Override
    public void onStateChanged(CloudStickersManager.State state)
    {
        if (progressView != null)
        {
            // PREPARING shows the spinner; READY hides it and shows the lists; every other state
            // hides it and shows the error.
            if (state == CloudStickersManager.State.PREPARING)
            {
                progressView.show();
            }
            else if (state == CloudStickersManager.State.READY)
            {
                progressView.hide();
                showContent();
            }
            else
            {
                progressView.hide();
                showError();
            }
        }
    }

    /**
     * One tile of the group strip. group is assigned on each bind and is read by the click
     * listener and by selectGroup.
     */
    private final class GroupViewHolder extends RecyclerView.ViewHolder
    {
        public StickerGroup group;
        public ImageView icon;
        public View selectionIndicator;

        public GroupViewHolder(View itemView, ImageView icon, View selectionIndicator)
        {
            super(itemView);

            this.icon = icon;
            this.selectionIndicator = selectionIndicator;
        }
    }

    /**
     * Used when a group icon is tapped. It sets the scrolling flag for the length of the
     * animation, so the scroll listener does not reselect groups on the way. It also snaps the
     * target header to the top edge.
     */
    private class GroupScroller extends LinearSmoothScroller
    {
        public GroupScroller(@NonNull Context context)
        {
            super(context);
        }

        @Override
        protected void onStart()
        {
            scrolling = true;
        }

        @Override
        protected void onStop()
        {
            scrolling = false;
        }

        @Override
        protected int getVerticalSnapPreference()
        {
            return SNAP_TO_START;
        }
    }

    private final class GroupAdapter extends RecyclerView.Adapter
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The view type is the layout resource ID itself, so it can be inflated directly.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            ImageView icon = view.findViewById(R.id.image);
            View selectionIndicator = view.findViewById(R.id.selection_indicator);
            View touchContainer = view.findViewById(R.id.touch);
            touchContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The holder is stored as the tag of both the tile and its touch area, so the
                    // click handler can find which group the tile shows.
                    GroupViewHolder holder = (GroupViewHolder) view.getTag();
                    selectGroup(holder.group, true);
                }
            });

            GroupViewHolder holder = new GroupViewHolder(view, icon, selectionIndicator);
            view.setTag(holder);
            touchContainer.setTag(holder);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            GroupViewHolder holder = (GroupViewHolder) viewHolder;

            // Binds from the repository's list, which is the same list object held in groups.
            // Selection is tested by reference, so the indicator shows only when this exact group
            // object is selectedGroup.
            StickerGroup group = StickerRepository.getStickerGroups().get(position);
            String iconPath = group.getIconPath();

            if (iconPath == null)
            {
                // A null icon path means the icon comes from the group's resource ID; otherwise
                // the icon is decoded from the file at that path.
                holder.icon.setImageResource(group.getIconId());
            }
            else
            {
                holder.icon.setImageDrawable(Drawable.createFromPath(iconPath));
            }

            holder.group = group;
            holder.selectionIndicator.setVisibility(group == selectedGroup ? View.VISIBLE : View.INVISIBLE);
        }
    
        @Override
        public int getItemViewType(int position)
        {
            return R.layout.photo_collage_sticker_group_tile_layout;
        }
    
        @Override
        public int getItemCount()
        {
            return StickerRepository.getStickerGroups().size();
        }
    
        public void selectGroup(@NonNull StickerGroup group, boolean scrollList)
        {
            // Only tiles attached to the strip are updated here; tiles bound later pick up the
            // state from selectedGroup in onBindViewHolder.
            int groupsCount = groupsList.getChildCount();
            for (int i = 0; i < groupsCount; ++i)
            {
                View groupContainer = groupsList.getChildAt(i);

                if (groupContainer.getTag() instanceof GroupViewHolder)
                {
                    GroupViewHolder groupHolder = (GroupViewHolder) groupContainer.getTag();
                    groupHolder.selectionIndicator.setVisibility(groupHolder.group == group ? View.VISIBLE : View.INVISIBLE);
                }
            }

            selectedGroup = group;

            // Only taps scroll the grid. The scroll listener passes false, so a scroll made by
            // hand is not redirected.
            if (scrollList)
            {
                // The target is the group's header position, for example 4 for the second group in
                // the rebuildPositions example.
                int position = stickerAdapter.positionOf(group);

                GroupScroller scroller = new GroupScroller(getContext());
                scroller.setTargetPosition(position);
                stickersGrid.getLayoutManager().startSmoothScroll(scroller);
            }
        }
    }

    final class StickerSpanLookup extends GridLayoutManager.SpanSizeLookup
    {
        @Override
        public int getSpanSize(int position)
        {
            // Headers take the whole row, so each group's stickers start on a fresh row.
            return stickerAdapter.isSectionHeader(position) ? spanCount : 1;
        }
    }

    private final class StickerAdapter extends RecyclerView.Adapter
    {
        public StickerAdapter()
        {
            rebuildPositions();
        }

        /**
         * Lays the groups out as back-to-back sections, each a header followed by the group's
         * stickers. Example: groups of 3 and 2 stickers give sectionStarts [0, 4], sectionEnds [3,
         * 6] and itemCount 7. Positions 0 and 4 are headers, 1 to 3 and 5 to 6 are stickers. An
         * empty group still gets its header, with start equal to end.
         */
        public void rebuildPositions()
        {
            int section = 0;

            itemCount = 0;
            sectionStarts = new int[groups.size()];
            sectionEnds = new int[groups.size()];

            for (StickerGroup group : groups)
            {
                sectionStarts[section] = itemCount;

                // +1 accounts for the section header.
                itemCount += group.getStickers().size() + 1;

                sectionEnds[section] = itemCount - 1;
                section++;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            RecyclerView.ViewHolder holder;

            // The two view types are the two layout IDs that getItemViewType returns; any other
            // value is rejected with AssertionError.
            if (viewType == R.layout.photo_collage_sticker_tile_layout)
            {
                ImageView icon = view.findViewById(R.id.image);
                View touchContainer = view.findViewById(R.id.touch);
                touchContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        StickerViewHolder holder = (StickerViewHolder) view.getTag();
                        selectedSticker = holder.sticker;
                        dismiss(RESULT_OK);
                    }
                });

                holder = new StickerViewHolder(view, icon);
                view.setTag(holder);
                touchContainer.setTag(holder);
            }
            else if (viewType == R.layout.photo_collage_stickers_section_header)
            {
                TextView title = view.findViewById(R.id.title);
                holder = new SectionViewHolder(view, title);
                view.setTag(holder);
            }
            else
            {
                throw new AssertionError();
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            if (viewHolder instanceof StickerViewHolder)
            {
                StickerViewHolder holder = (StickerViewHolder) viewHolder;
                
                int section = findSectionIndex(position);
                int sectionStart = sectionStarts[section];
                StickerGroup group = groups.get(section);
                // Subtracting the section start, plus one for the header, gives the sticker's
                // index in its group: position 5 is in section 1, which starts at 4, so it is
                // sticker 0.
                Sticker sticker = group.getStickers().get(position - sectionStart - 1);
    
                // Any exception while loading the icon is swallowed, and the tile's image is left
                // as it was.
                try
                {
                    String iconPath = sticker.getResourcePath();
                    if (iconPath == null)
                    {
                        holder.icon.setImageResource(sticker.getResourceId());
                    }
                    else
                    {
                        holder.icon.setImageDrawable(Drawable.createFromPath(iconPath));
                    }
                }
                catch (Exception ignored)
                {
                }
    
                holder.sticker = sticker;
                // The group is kept on the holder so the scroll listener can tell which group a
                // top tile belongs to.
                holder.group = group;
            }
            else if (viewHolder instanceof SectionViewHolder)
            {
                SectionViewHolder holder = (SectionViewHolder) viewHolder;
                int section = findSectionIndex(position);
                StickerGroup group = groups.get(section);
                String title = group.getTitle();
    
                // A nonempty title string wins; otherwise the title comes from the group's string
                // resource ID.
                if (IMPUtil.isNotEmpty(title))
                {
                    holder.title.setText(title);
                }
                else
                {
                    holder.title.setText(group.getTitleId());
                }
    
                holder.group = group;
            }
            else
            {
                throw new AssertionError();
            }
        }
    
        @Override
        public int getItemViewType(int position)
        {
            return isSectionHeader(position) ? R.layout.photo_collage_stickers_section_header : R.layout.photo_collage_sticker_tile_layout;
        }
    
        @Override
        public int getItemCount()
        {
            return itemCount;
        }
    
        public boolean isSectionHeader(int position)
        {
            // Scans every section start, so the cost grows with the number of groups; it runs for
            // each span lookup, view-type query and offset request.
            for (int start : sectionStarts)
            {
                if (start == position)
                {
                    return true;
                }
            }
    
            return false;
        }
    
        public int findSectionIndex(int position)
        {
            for (int i = 0; i < sectionStarts.length; ++i)
            {
                int start = sectionStarts[i];
                int end = sectionEnds[i];
                // Sections are contiguous, inclusive ranges; a position outside all of them ends
                // in AssertionError.
                if (position >= start && position <= end)
                {
                    return i;
                }
            }
    
            throw new AssertionError();
        }
    
        public int positionOf(@NonNull StickerGroup group)
        {
            int i = 0;
    
            for (StickerGroup g : groups)
            {
                // Groups are matched by reference, not by equals; a group that is not in groups
                // ends in AssertionError.
                if (g == group)
                {
                    return sectionStarts[i];
                }
                
                ++i;
            }
    
            throw new AssertionError();
        }
    
        private int itemCount;
        private int[] sectionStarts;
        private int[] sectionEnds;
    }
    
    private final class SpacingDecoration extends RecyclerView.ItemDecoration
    {
        public SpacingDecoration(int groupSeparation, int sectionSeparation)
        {
            horizontalSpacing = groupSeparation;
            verticalSpacing = sectionSeparation;
        }
    
        /**
         * Shares the column spacing so that neighbouring tiles add up to the full gap. With
         * spanCount 5 and 16 px, column 0 gets left 0 and right 13, column 1 gets left 3 and right
         * 10, and column 4 gets left 12 and right 0. Each adjacent pair then sums to 16 px, and
         * each tile gives up about the same width.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            int position = parent.getChildAdapterPosition(view);
    
            if (stickerAdapter.isSectionHeader(position))
            {
                outRect.bottom = verticalSpacing;
            }
            else
            {
                int sectionIdx = stickerAdapter.findSectionIndex(position);
                StickerGroup group = groups.get(sectionIdx);
                // The index is counted from the section's header, so the first sticker of each
                // group is always in column 0.
                int indexInSection = position - stickerAdapter.positionOf(group) - 1;
    
                int col = indexInSection % spanCount;
                int row = indexInSection / spanCount;
                int rows = (int) Math.ceil((float) group.getStickers().size() / spanCount);
    
                if (col > 0)
                {
                    outRect.left = horizontalSpacing * col / spanCount;
                }
                else
                {
                    outRect.left = 0;
                }
    
                if (col < spanCount - 1)
                {
                    outRect.right = horizontalSpacing - horizontalSpacing * (col + 1) / spanCount;
                }
                else
                {
                    outRect.right = 0;
                }
    
                // Sticker rows get the same bottom gap as headers.
                outRect.bottom = verticalSpacing;
            }
        }
    
        private int horizontalSpacing, verticalSpacing;
    }
    
    private final class ScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            // Skipped while a smooth scroll started by a tap is running, so the strip does not
            // jump through the groups passed on the way.
            if (!scrolling && newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                updateSelectedGroup();
            }
        }
    
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            if (!scrolling)
            {
                updateSelectedGroup();
            }
        }
    
        private void updateSelectedGroup()
        {
            StickerGroup group;
            // Child 0 is the topmost attached grid item. Its holder, found through the view tag
            // set in onCreateViewHolder, names the group whose section is at the top.
            View first = stickersGrid.getChildAt(0);
    
            if (first != null)
            {
                RecyclerView.ViewHolder firstViewHolder = (RecyclerView.ViewHolder) first.getTag();
        
                if (firstViewHolder instanceof StickerViewHolder)
                {
                    group = ((StickerViewHolder) firstViewHolder).group;
                }
                else if (firstViewHolder instanceof SectionViewHolder)
                {
                    group = ((SectionViewHolder) firstViewHolder).group;
                }
                else
                {
                    throw new AssertionError();
                }
        
                groupAdapter.selectGroup(group, false);
            }
        }
    }
    
    private final class StickerViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView icon;
        public Sticker sticker;
        public StickerGroup group;
    
        public StickerViewHolder(View itemView, ImageView icon)
        {
            super(itemView);
            this.icon = icon;
        }
    }
    
    private final class SectionViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public StickerGroup group;
    
        public SectionViewHolder(View itemView, TextView title)
        {
            super(itemView);
            this.title = title;
        }
    }

    /**
     * Set only by a sticker tap; callers read it through getSelectedSticker after the dismissal.
     */
    private Sticker selectedSticker;

    private RecyclerView stickersGrid;
    /**
     * The group whose indicator is visible; it is reset to the first group on each load, and is
     * null when there are no groups.
     */
    private StickerGroup selectedGroup;
    private RecyclerView groupsList;
    private GroupAdapter groupAdapter;
    private FadingProgressBar progressView;
    private TextView errorMessage;
    private StickerAdapter stickerAdapter;

    private int savedOrientation;
    private int spanCount;
    /**
     * True while a GroupScroller animation runs; the scroll listener ignores scroll events during
     * that time.
     */
    private boolean scrolling;
    /**
     * The list last loaded from the repository. The adapter's section tables are computed from it
     * and must be rebuilt whenever it changes.
     */
    private List<StickerGroup> groups;
}

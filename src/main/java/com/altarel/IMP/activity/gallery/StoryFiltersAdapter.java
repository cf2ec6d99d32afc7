/*
 * Binds a list of RealTimesFilter values to RecyclerView rows, each row showing a placeholder
 * image, a localized title and a highlight on the one selected position. All rows share a single
 * click listener, which reads the filter from the row's tag (rewritten on every bind) and passes
 * it to the StoryFilterItemClickListener.
 */
package com.altarel.IMP.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

public class StoryFiltersAdapter extends RecyclerView.Adapter {

    /**
     * Held as passed, not copied; changes to the list reach the RecyclerView only through the
     * usual notify calls.
     */
    private final ArrayList<RealTimesFilter> mFilters;
    /**
     * Always false, so bind never sets a premium badge.
     */
    private final boolean mShowPremiumBadge;
    /**
     * Final, so the highlighted position is fixed for the life of this adapter.
     */
    private final int mSelectedFilterPos;
    private View.OnClickListener mOnItemClickedListener;

    /**
     * One listener object is created here and attached to every row inflated in
     * onCreateViewHolder.
     */
    public StoryFiltersAdapter(ArrayList<RealTimesFilter> filters, int selectedFilterPos, final StoryFilterItemClickListener itemClickListener) {
        this.mFilters = filters;
        mSelectedFilterPos = selectedFilterPos;
        mShowPremiumBadge = false;
        //  Wrap single OnClickListener
        mOnItemClickedListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a null item listener, row clicks do nothing.
                if (itemClickListener != null) {
                    // The tag is set in onBindViewHolder, so a recycled row reports the filter it
                    // currently shows, not the one it was created for.
                    RealTimesFilter filter = (RealTimesFilter) v.getTag();
                    itemClickListener.onFilterItemClick(filter);
                }
            }

        };
    }

    public static final class FilterItem extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
        public View mSelectedOverlay;

        public FilterItem(View view) {
            super(view);
            mTextView = view.findViewById(R.id.title);
            mImageView = view.findViewById(R.id.image);
            mSelectedOverlay = view.findViewById(R.id.selected_image_highlight);
            mImageView.setContentMode(3);
        }

        /**
         * Example: when showPremiumBadge is false, the badge is null whatever isPremiumUnlocked
         * returns.
         */
        public void bind(RealTimesFilter filter, boolean showPremiumBadge, boolean isSelectedFilter) {
            mImageView.setPlaceholderImage(PlaceholderImages.getFilterPlaceholderImage(filter));
            mTextView.setText(getTitleForFilterType(filter));
            mSelectedOverlay.setVisibility(isSelectedFilter ? View.VISIBLE : View.GONE);
            mImageView.setBadge(showPremiumBadge && filter.isPremiumUnlocked() ? PlaceholderImages.getPremiumBadgeImage() : null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_config_effect_item, parent, false);
        view.setOnClickListener(mOnItemClickedListener);
        return new FilterItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RealTimesFilter filter = mFilters.get(position);
        FilterItem filterItem = (FilterItem) holder;
        // Only the row whose position equals mSelectedFilterPos shows the highlight overlay; every
        // other row hides it with GONE.
        filterItem.bind(filter, mShowPremiumBadge, mSelectedFilterPos == position);
        holder.itemView.setTag(filter);
    }

    @Override
    public int getItemCount() {
        return mFilters.size();
    }

    /**
     * Maps a filter to its string resource id; a value without a case throws
     * IllegalArgumentException during bind.
     */
    private static int getTitleForFilterType(RealTimesFilter filter) {
        switch (filter) {
            case ORIGINAL:
                return R.string.rt_filter_original;
            case BLACK_AND_WHITE:
                return R.string.rt_filter_black_and_white;
            case SEPIA:
                return R.string.rt_filter_sepia;
            case NIGHT_FALL:
                return R.string.rt_filter_nightfall;
            case VIBRANT:
                return R.string.rt_filter_vibrant;
            case POSTER:
                return R.string.rt_filter_poster;
            case AVANTGARDE:
                return R.string.rt_filter_avantgarde;
            case SURREAL:
                return R.string.rt_filter_sureal;
            case AZURE:
                return R.string.rt_filter_azure;
            default:
                throw new IllegalArgumentException("getTitleForFilterType invalid filter: " + filter);
        }
    }

    public interface StoryFilterItemClickListener {
        void onFilterItemClick(RealTimesFilter filter);
    }

}

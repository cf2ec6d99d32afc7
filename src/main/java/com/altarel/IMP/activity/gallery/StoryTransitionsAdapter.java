/*
 * Shows the available slide transitions in a RecyclerView. Each row shows a placeholder picture, a
 * localized title and a highlight when its position matches the selection given at construction.
 * Every row shares one click listener, which passes the transition stored in the row's tag to the
 * caller's listener. Unlike the music adapter, this one keeps the caller's list directly and
 * cannot change its selection later.
 */
package com.altarel.IMP.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

public class StoryTransitionsAdapter extends RecyclerView.Adapter {

    private final boolean mShowPremiumBadge;
    private final ArrayList<RealTimesTransition> mTransitions;
    private final int mSelectedTransitionPos;
    private View.OnClickListener mOnItemClickedListener;

    public interface StoryTransitionItemClickListener {
        void onTransitionItemClick(RealTimesTransition transition);
    }

    public StoryTransitionsAdapter(ArrayList<RealTimesTransition> transitions,
                                   int selectedTransitionPos,
                                   final StoryTransitionItemClickListener listener) {
        // The list is stored as given and not copied, so getItemCount and binding reflect whatever
        // that list holds.
        mTransitions = transitions;
        // Fixed for the adapter's lifetime, so moving the highlight needs a new adapter.
        mSelectedTransitionPos = selectedTransitionPos;
        // With this false, the badge expression in bind always yields null.
        mShowPremiumBadge = false;

        // Reads the tag set in onBindViewHolder. A null listener makes taps do nothing.
        mOnItemClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTransitionItemClick((RealTimesTransition) v.getTag());
                }
            }
        };
    }

    public static final class TransitionItem extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
        public View mSelectedOverlay;

        public TransitionItem(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.title);
            mImageView = itemView.findViewById(R.id.image);
            mSelectedOverlay = itemView.findViewById(R.id.selected_image_highlight);
            mImageView.setContentMode(3);
        }

        public void bind(RealTimesTransition transitionType, boolean showPremiumBadge,
                         boolean isSelected) {
            mImageView.setPlaceholderImage(PlaceholderImages
                    .getTransitionPlaceholderImage(transitionType));
            mTextView.setText(getTitleForTransitionType(transitionType));
            mSelectedOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            // The premium badge needs both the caller's flag and isPremiumUnlocked() to be true.
            mImageView.setBadge(showPremiumBadge && transitionType.isPremiumUnlocked()
                    ? PlaceholderImages.getPremiumBadgeImage() : null);
        }
    }

    /**
     * Maps each handled transition to its string resource. Any other constant falls out of the
     * switch to the exception, and a null argument makes the switch throw a NullPointerException.
     */
    private static int getTitleForTransitionType(RealTimesTransition transition) {
        switch (transition) {
            case BLEND:
                return R.string.rt_transition_blend;
            case CUT:
                return R.string.rt_transition_cut;
            case SWIPE:
                return R.string.rt_transition_swipe;
            case BAR_SWIPE:
                return R.string.rt_transition_barswipe;
            case SQUARES:
                return R.string.rt_transition_squares;
            case FLASH:
                return R.string.rt_transition_flash;
            case ACTION:
                return R.string.rt_transition_action;
        }
        throw new IllegalArgumentException("getTitleForTransitionType " +
                "invalid transition: " + transition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.story_config_effect_item, parent, false);
        view.setOnClickListener(mOnItemClickedListener);
        return new TransitionItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RealTimesTransition transition = mTransitions.get(position);
        ((TransitionItem)holder).bind(transition, mShowPremiumBadge, mSelectedTransitionPos == position);
        // Set after bind, but always before the row can be tapped, so the listener gets the
        // transition for this position.
        holder.itemView.setTag(transition);
    }

    @Override
    public int getItemCount() {
        return mTransitions.size();
    }
}

/*
 * Shows a list of audio media items in a RecyclerView and reports taps on them. Each row created
 * in onCreateViewHolder shares one click listener. onBindViewHolder tags the row with its item so
 * the listener can find it, works out whether the remove button shows, and then calls bind to fill
 * the views. The deletion-mode flag is read both by the listener and during binding.
 * setDeletionMode and updateData rebind every row.
 */
package com.altarel.IMP.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

public class StoryMusicAdapter extends RecyclerView.Adapter  {

    /* Listener interface for audio item click */
    public interface StoryAudioItemClickListener {
        /**
         * select is true when a tap happens in normal mode and false when it happens in deletion
         * mode.
         */
        void onAudioItemClick(MediaItem mediaItem, boolean select);
    }

    private boolean mShowPremiumBadge = false;
    /**
     * Compared with each adapter position while binding, so a value that matches no position
     * highlights no row.
     */
    private int mSelectedPosition;
    private final ArrayList<MediaItem> mAudioItems;
    private final View.OnClickListener mOnItemClickedListener;
    private boolean mIsDeletionMode;

    public StoryMusicAdapter(final ArrayList<MediaItem> audioItems, final int selectedPosition,
                             final StoryAudioItemClickListener listener) {
        mSelectedPosition = selectedPosition;
        // One listener serves every row. It reads the row's tag and mIsDeletionMode when the tap
        // happens, so changing the mode alters what taps report without rebuilding the rows.
        mOnItemClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAudioItemClick((MediaItem) v.getTag(), !mIsDeletionMode);
                }
            }
        };

        // The adapter keeps its own copy of the list, so its contents change only through
        // updateData.
        mAudioItems = new ArrayList<>(audioItems);
    }

    public static final class AudioItemHolder extends RecyclerView.ViewHolder {
        private TextView mTextView;
        private TextView mSubtitleTextView;
        private ImageView mImageView;
        private ImageView mImageArtwork;
        private View mSelectedOverlay;
        private ImageButton mRemoveAudioItem;
        /**
         * Set by the adapter just before bind, which reads it.
         */
        private boolean mShowRemoveButton;

        public AudioItemHolder(View itemView) {
            super(itemView);

            mTextView = itemView.findViewById(R.id.title);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle);
            mImageView = itemView.findViewById(R.id.image_default);
            mImageArtwork = itemView.findViewById(R.id.image_artwork);
            mSelectedOverlay = itemView.findViewById(R.id.selected_image_highlight);
            mRemoveAudioItem = itemView.findViewById(R.id.remove_audio_item);

            mImageView.setContentMode(3);
        }

        public void bind(MediaItem audioItem, boolean showPremiumBadge, boolean isSelected) {
            boolean isNoAudio =
                    RealTimesMediaItems.isNoAudio(audioItem.getGlobalPersistentID());
            // A recycled row may still show artwork, so the no-audio entry passes a null URL to
            // clear it along with setting the mute placeholder.
            if (isNoAudio) {
                mImageView.setPlaceholderImage(R.drawable.mute);
                mImageView.setBackgroundColor(0xff888888);
                mImageArtwork.setImageURL(null);
            } else {
                mImageView.setPlaceholderImage(PlaceholderImages.getNoteImage());
                // The overlay colour comes from the current time, so the same item can get a
                // different colour on each bind.
                mImageView.setBackgroundColor(PlaceholderImages
                        .getOverlayColor(System.currentTimeMillis()));
                mImageArtwork.setImageURL(audioItem.getArtworkUrl());
            }

            mTextView.setText(audioItem.getTitle());
            mSubtitleTextView.setText(audioItem.getArtist());
            mSelectedOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            // A badge appears only when the item has the premium flag bit and the caller passes
            // true; otherwise null clears any badge from a recycled row.
            mImageView.setBadge(((audioItem.getFlags() & MediaEntity.FLAGS_PREMIUM) != 0 && showPremiumBadge) ?
                    PlaceholderImages.getPremiumBadgeImage() : null);
            mRemoveAudioItem.setVisibility(mShowRemoveButton ? View.VISIBLE : View.GONE);
        }
    }

    public void setDeletionMode(boolean isDeletionMode) {
        mIsDeletionMode = isDeletionMode;
        // Every row is rebound so remove buttons appear or disappear at once.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.story_config_music_item, parent, false);
        view.setOnClickListener(mOnItemClickedListener);

        return new AudioItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaItem audioItem = mAudioItems.get(position);
        AudioItemHolder audioItemHolder = (AudioItemHolder)holder;
        // The click listener recovers the item from this tag, so it must be set on every bind.
        audioItemHolder.itemView.setTag(audioItem);
        // The no-audio entry never gets a remove button. For example, with deletion mode on, a
        // no-audio item gives false and ordinary items give true.
        audioItemHolder.mShowRemoveButton = mIsDeletionMode && !RealTimesMediaItems
                .isNoAudio(audioItem.getGlobalPersistentID());
        audioItemHolder.bind(audioItem, mShowPremiumBadge, mSelectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return mAudioItems.size();
    }

    /**
     * The list is refilled in place because the field is final, and all rows are then rebound with
     * the new selection.
     */
    public void updateData(ArrayList<MediaItem> audioItems, int selectedPosition) {
        mSelectedPosition = selectedPosition;
        mAudioItems.clear();
        mAudioItems.addAll(audioItems);
        notifyDataSetChanged();
    }
}

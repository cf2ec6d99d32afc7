/*
 * A modal dialog that shows the first of a list of media items, sends the whole list to a device
 * on a background thread, and follows each item's transfers. One observer per item watches
 * transfer state changes. A finished transfer is recorded, and once every item has finished the
 * dialog closes with RESULT_OK. States 5 and 6 close it with RESULT_CANCEL. Progress callbacks are
 * scaled so one bar covers all items. Callers set items (and usually the device and title) before
 * showModal, and closing the dialog cancels outstanding transfers and detaches the observers.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.SelectionActions;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaItemDownloadViewController extends ViewController implements View.OnClickListener, MediaTransferObserver.Display {
    private Device mDevice = null;
    /**
     * Guarded by the instance lock where read by containsEntity. willDismiss replaces it with a
     * new empty list rather than clearing it.
     */
    private ArrayList<MediaItem> mMediaItems = new ArrayList<MediaItem>();
    private Set<MediaItem> mCompletedItems = new HashSet<MediaItem>();
    private TransferObserver[] mTransferObservers;
    private Thread mSendItemsThread;
    private int mTitleResId;
    private ImageView mArtworkImageView;
    private ImageView mArtworkDefaultView;
    private TextView mTrackTitleView;
    private TextView mTrackArtistView;
    private MediaTransferProgressView mProgressBar;
    private ImageButton mCloseButton;
    /**
     * Number of distinct completed items. setTransferProgress uses it as the whole-item offset of
     * the overall bar.
     */
    private int mNumTransfers;
    /**
     * The share of the bar one item is worth: with 4 items this is 0.25.
     */
    private float mAdjScale;

    public MediaItemDownloadViewController() {
        this.setModalWidth(0.85f, 1);
        this.setModalWidth(0.55f, 2);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.realtimes_item_download_dialog, parent, false);
        // A zero resource id leaves the layout's own title text in place.
        if (mTitleResId != 0) {
            TextView title = (TextView)view.findViewById(R.id.dialogTitle);
            title.setText(mTitleResId);
        }

        mArtworkImageView = (ImageView)view.findViewById(R.id.artwork);
        mArtworkDefaultView = (ImageView)view.findViewById(R.id.artwork_default);
        mTrackTitleView = (TextView)view.findViewById(R.id.trackTitle);
        mTrackArtistView = (TextView)view.findViewById(R.id.trackArtist);
        mProgressBar = (MediaTransferProgressView)view.findViewById(R.id.progress_bar);

        mCloseButton = (ImageButton)view.findViewById(R.id.buttonCancel);
        mCloseButton.setOnClickListener(this);

        // display track metadata
        bindItem(mMediaItems.get(0), view.getContext());

        // observe transfer notifications
        int numItems = mMediaItems.size();
        // One observer per item, each bound to its item and reporting to this controller. The
        // array is kept so releaseViews can detach them later. Only item 0 is shown above, which
        // relies on showModal having rejected an empty list.
        mTransferObservers = new TransferObserver[numItems];
        mAdjScale = 1.0f/numItems;
        int index = 0;
        for (MediaItem item : mMediaItems) {
            TransferObserver o = new TransferObserver();
            o.setMediaEntity(item);
            o.setDisplay(this);
            mTransferObservers[index++] = o;
        }

        // The send runs off the calling thread. The thread clears its own field when done, so
        // willDismiss only interrupts a send that is still running.
        mSendItemsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // queue the items
                SelectionActions.getInstance().sendSelection(new Selection(mMediaItems),
                        mDevice, null);
                mSendItemsThread = null;
            }
        });
        mSendItemsThread.start();
        return view;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    private MediaTransferProgressView getProgressView() {
        return mProgressBar;
    }

    @Override
    public void onClick(View view) {
        // Cancel goes through the normal dismissal path, so willDismiss still cancels the
        // outstanding transfers.
        if (view == mCloseButton) {
            this.dismiss(RESULT_CANCEL);
        }
    }

    @Override
    public void willDismiss(int result) {
        // After this the progress field is null, so any later progress or color callback hits the
        // null checks and does nothing.
        releaseViews();

        // Read into a local because the send thread may null the field at the same moment.
        Thread sendItemsThread = mSendItemsThread;
        if (sendItemsThread != null) {
            sendItemsThread.interrupt();
            mSendItemsThread = null;
        }

        // remove all of outstanding items
        if (!mMediaItems.isEmpty()) {
            for (MediaItem item : mMediaItems) {
                for (Transfer transfer: TransferManager.getInstance().getTransfers(item)) {
                    // Every transfer the manager reports for each item is cancelled, not only the
                    // current one.
                    transfer.cancel(1);
                }
            }
            // Swapped under the lock so containsEntity then sees an empty list and ignores any
            // later notifications for these items.
            synchronized (this) {
                mMediaItems = new ArrayList<MediaItem>();
            }
        }
    }

    private void releaseViews() {
        if (mTransferObservers != null) {
            for (TransferObserver iter : mTransferObservers) {
                iter.setMediaEntity(null);
                iter.setDisplay(null);
            }

            mTransferObservers = null;
        }
        mProgressBar.setMediaEntity(null);
        mProgressBar = null;


    }

    /**
     * Title and artist are set only when present. With an artwork URL, the main image view loads
     * it over the note placeholder. Otherwise the default view shows only the placeholder. Both
     * use the same translucent background.
     */
    private void bindItem(MediaItem item, Context context) {
        String title = item.getTitle();
        if (title != null) {
            mTrackTitleView.setText(title);
        }

        String artist = item.getArtist();
        if (artist != null) {
            mTrackArtistView.setText(artist);
        }

        // image
        URL uri = item.getArtworkUrl();

        Bitmap noteBitmap = PlaceholderImages.getNoteImage();
        if (uri != null) {
            mArtworkImageView.setContentMode(2);
            mArtworkImageView.setImageURL(uri);
            mArtworkImageView.setPlaceholderImage(noteBitmap);
            mArtworkImageView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(),
                    R.color.black_60_opacity, context.getTheme()));
            mArtworkImageView.setVisibility(View.VISIBLE);
        }
        else {
            mArtworkDefaultView.setContentMode(2);
            mArtworkDefaultView.setPlaceholderImage(noteBitmap);
            mArtworkDefaultView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(),
                    R.color.black_60_opacity, context.getTheme()));
            mArtworkDefaultView.setVisibility(View.VISIBLE);

        }

    }

    public void setItems(ArrayList<MediaItem> items) {
        // Copied so later changes to the caller's list do not alter what is sent or matched.
        mMediaItems = new ArrayList<MediaItem>(items);
    }

    public void setItem(MediaItem item) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        list.add(item);
        setItems(list);
    }

    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfers) {
        // Every transfer is passed through unfiltered.
        return transfers;
    }

    /**
     * This and the three text setters below are empty, so the dialog shows only the bar and its
     * color.
     */
    @Override
    public void setProgressBarVisible(boolean visible, boolean animated) {
    }

    @Override
    public void setTransferProgress(float progress, boolean animated) {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            // Worked example: 3 items, 1 already finished, current transfer at 0.5 gives (1 + 0.5)
            // × (1/3) = 0.5 of the bar.
            progressView.setTransferProgress((mNumTransfers + progress)*mAdjScale, animated);
        }
    }

    @Override
    public void setTransferStatusText(String text) {
    }

    @Override
    public void setTransferInfoText(String text) {
    }

    @Override
    public void setTransferPercentText(String text) {
    }

    @Override
    public void setTransferProgressBarColor(int color) {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferProgressBarColor(color);
        }
    }

    @Override
    public int getTransferDisplayOptions() {
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            return progressView.getTransferDisplayOptions();
        }
        // Returns 0 once the views have been released.
        return 0;
    }

    //////////////////////////////////////////////////////////////////////////
    //
    //  TransferObserver Subclass
    //
    //////////////////////////////////////////////////////////////////////////

    private class TransferObserver extends MediaTransferObserver {
        @Override
        public void handleNotification(String notification, Object object, Object sender) {
            // Only state changes are examined, but every notification still reaches the base class
            // below.
            if (notification.equals("transfer.state.change")) {
                Transfer transfer = (Transfer)sender;
                MediaEntity item = transfer.getSourceItem();

                // Matching is by global persistent id, so transfers for items outside this dialog
                // are ignored.
                if (containsEntity(item)) {
                    switch (transfer.getState()) {
                        // State 4 counts the item as finished. States 5 and 6 close the dialog
                        // with RESULT_CANCEL, the same result as the close button.
                        case 4:
                            // Records the transfer's library item rather than its source item,
                            // which is what getFinishedItems returns.
                            recordFinished(transfer.getLibraryItem());
                            break;
                        case 5:
                        case 6:
                            dismissOnUiThread(RESULT_CANCEL);
                            break;
                    }
                }
            }
            super.handleNotification(notification, object, sender);
        }
    }

    private boolean containsEntity(MediaEntity item) {
        synchronized (this) {
            // A null entity, or an empty list after dismissal, never matches. Items whose id is
            // null are skipped.
            if (mMediaItems.isEmpty() || item == null) {
                return false;
            } else {
                for (MediaItem i : mMediaItems) {
                    String id = i.getGlobalPersistentID();
                    if (id != null && id.equals(item.getGlobalPersistentID())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Shares the instance lock with containsEntity. The set ignores repeated completion notices
     * for the same library item, so mNumTransfers cannot overcount. The dialog closes with
     * RESULT_OK only once every item has finished.
     */
    private synchronized void recordFinished(MediaItem item) {
        mCompletedItems.add(item);
        mNumTransfers = mCompletedItems.size();

        if (mNumTransfers == mMediaItems.size()) {
            dismissOnUiThread(RESULT_OK);
        }
    }

    /**
     * Reached from notification callbacks, so dismissal is posted with runOnUiThread instead of
     * running on the caller's thread.
     */
    private void dismissOnUiThread(final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss(result);
            }
        });
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    public void showModal(PresentationCompletionHandler completionHandler) {
        // Precondition: onCreateContentView reads item 0, so an empty list is rejected here before
        // the dialog is built.
        if (mMediaItems.isEmpty()) {
            throw new RuntimeException("MediaItemDownloadViewController: no items to download!");
        }
        super.showModal(completionHandler);
    }

    public void setTitleResId(int resId) {
        mTitleResId = resId;
    }


    public ArrayList<MediaItem> getFinishedItems() {
        // A copy, so callers cannot change the completed set. Its order is not defined, since it
        // comes from a HashSet.
        return new ArrayList<MediaItem>(mCompletedItems);
    }
}

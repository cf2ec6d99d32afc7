/*
 * Runs media content queries, shows their results in a TableView, tracks the user's selection, and
 * swaps the table for a message overlay when there is nothing to show. A descriptor key is made
 * current through makeQueryDescriptorWithKeyCurrent, which saves the previous descriptor and
 * scroll position under the old key and calls queryWithQueryDescriptor. Only one primary query
 * runs at a time; a newer one waits in mScheduledQuery until the running one reports its end
 * through mediaContentQueryDidEnd. Refresh queries rerun the displayed descriptor at most once
 * every 2000 ms. A progress view appears after a 500 ms delay and can stay up to 10000 ms while
 * devices finish refreshing. Device and library notifications are moved onto the UI thread and
 * either refresh the results or set a flag that onVisible consumes.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.CancellableImageCell;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.ConnectivityChangeReceiver;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.Logger;
import com.altarel.util.GridPosition;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Base controller that subclasses extend with default descriptors and TableView data source rows.
 * It is its own data source, its own query listener and a NotificationCenter observer. Primary
 * queries are created with setLoaded(false) and refresh queries with setLoaded(true), and
 * mediaContentQueryDidEnd uses isLoaded to tell the two apart.
 */
abstract public class MediaContentViewController extends ViewController implements TableView.DataSource, MediaContentQuery.MediaContentQueryListener, NotificationObserver
{
    /**
     * Posted at most once per instance, with this controller as sender, when the first query of
     * any kind completes.
     */
    public static final String NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY = "didFinishInitialContentQuery";

    /**
     * Keys of the map built by getConfigurationOptionsForMediaContentOverlayWithType.
     * updateContentOverlayView casts the values to Integer for the image resource, String for the
     * texts, Runnable for the actions and View for the default focusable.
     */
    public static final String CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID = "ImageId";
    public static final String CONTENT_OVERLAY_OPTION_TITLE = "Title";
    public static final String CONTENT_OVERLAY_OPTION_MESSAGE = "Message";
    public static final String CONTENT_OVERLAY_OPTION_ACTION_TEXT = "ActionText";
    public static final String CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE = "ActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT = "AuxiliaryActionText";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE = "AuxiliaryActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE = "DefaultFocusable";

    /**
     * Overlay kinds chosen by updateContentOverlayView; NONE means the table stays visible.
     * Subclasses may remap the chosen kind in
     * getMediaContentOverlayTypeForProposedMediaContentOverlayType.
     */
    public static final int CONTENT_OVERLAY_TYPE_NONE = -1;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT = 0;
    public static final int CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION = 1;
    public static final int CONTENT_OVERLAY_TYPE_SIGNED_OUT = 2;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES = 3;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER = 4;

    /**
     * Fade durations in milliseconds, applied to the progress view once it has been found in the
     * layout.
     */
    private static final long LOADING_VIEW_FADE_IN_DURATION = 500L;
    private static final long LOADING_VIEW_FADE_OUT_DURATION = 330L;

    /**
     * Minimum gap in milliseconds between the starts of two refresh queries; a request that comes
     * sooner is postponed by the remainder of the gap.
     */
    private static final long MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY = 2000;

    /**
     * The show delay keeps fast queries from flashing the progress view. The timeout caps how long
     * progress stays visible while the controller waits for refreshing devices.
     */
    private static final long QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY = 500;
    private static final long QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT = 10000;

    /**
     * A collapsed section shows at most this many rows, so mCollapsedSectionSize is columns times
     * 3, for example 5 columns give 15 items.
     */
    private static final int COLLAPSED_SECTION_MAX_ROWS = 3;

    /**
     * Null before onCreateContentView and after onDestroyView, which is why most methods check it
     * first.
     */
    private TableView mTableView;

    private int mNumberOfDisplayedColumns;
    /**
     * Both are derived from the screen configuration in
     * computeListViewLayoutParametersFromScreenConfiguration and stay 0 until that has run.
     */
    private int mCollapsedSectionSize;

    private Selection mSelection;
    /**
     * While true, single select and deselect calls skip onSelectionDidChange; endBatchSelection
     * then fires a single callback.
     */
    private boolean mIsBatchSelectionMode;

    private boolean mIsSelectionMode;
    private boolean mIsQueryProgressVisible;

    /**
     * The primary query now running; it is set by startScheduledQuery and cleared only when its
     * end callback arrives, so a cancelled query still blocks the next one until then.
     */
    private MediaContentQuery mCurrentQuery;
    /**
     * The running refresh query, cleared in the end callback when isLoaded is true; while it is
     * non-null, new refresh requests only set mIsRefreshQueryScheduled.
     */
    private MediaContentQuery mCurrentRefreshQuery;
    /**
     * Descriptor and key become authoritative only in queryDescriptorDidBecomeCurrent, not when a
     * key is requested, so they keep the old values until the new descriptor's first query
     * finishes or the 500 ms timer fires.
     */
    private MediaContentQueryDescriptor mCurrentQueryDescriptor;
    private Object mCurrentQueryDescriptorKey;
    /**
     * The displayed result and the descriptor that produced it; refresh queries rerun this
     * descriptor. Both are set in onCreate and nulled in onDestroy.
     */
    private MediaContentQueryResult mCurrentQueryResult;
    private MediaContentQueryDescriptor mCurrentQueryResultDescriptor;
    /**
     * A primary query waiting for the running one to end; onQueryDidEnd starts it.
     */
    private MediaContentQuery mScheduledQuery;
    /**
     * Keys of devices that were still refreshing when an empty primary result arrived; progress
     * stays visible until this set empties or the timeout fires.
     */
    private HashSet<String> mDevicesWhichAreaRefreshing;
    /**
     * Set when a refresh is requested while another refresh runs; onQueryDidEnd then starts a
     * rate-limited refresh.
     */
    private boolean mIsRefreshQueryScheduled;
    /**
     * Each handler is non-null only while its delayed runnable is pending, which keeps each timer
     * from being armed twice.
     */
    private Handler mQueryProgressDelayedShowTimer;
    private Handler mQueryProgressDelayedHideTimer;
    /**
     * Wall-clock milliseconds at the start of the last refresh; starting at 0 makes the gap to the
     * first refresh far above 2000, so that one runs at once.
     */
    private long mMostRecentRefreshQueryTime;
    private Handler mScheduledRefreshQueryTimer;
    /**
     * Counts every query completion seen while added, primary and refresh alike, and is passed on
     * as the query number.
     */
    private int mQueryCompletedCount;
    /**
     * Reset to 0 whenever a new key is made current. It is raised only when no primary query is
     * running or scheduled, so superseded queries do not count, and the step to 1 marks the
     * descriptor as current.
     */
    private int mQueryCompletedCountSinceMostRecentCurrentDescriptorChange;
    /**
     * Makes onQueryDescriptorDidBecomeCurrent fire once per descriptor change, whether the delayed
     * progress timer or the first completion gets there first.
     */
    private boolean mDidCallQueryDescriptorDidBecomeCurrent;
    private boolean mDidPostInitialContentQueryFinishedNotification;

    /**
     * Keys of expanded sections only; a missing key or a null map means collapsed. The map is
     * created on the first expansion.
     */
    private HashMap<String, Boolean> mIsSectionExpanded;

    private ViewGroup mContentOverlayView;
    private ImageView mContentOverlayImageView;
    private TextView mContentOverlayTitleView;
    private TextView mContentOverlayMessageView;
    private Button mContentOverlayButton;
    private Button mContentOverlayAuxButton;
    private Runnable mContentOverlayButtonRunnable;
    private Runnable mContentOverlayAuxButtonRunnable;

    /**
     * Descriptor and scroll position saved per key when another key becomes current, and restored
     * when the user returns to that key.
     */
    private HashMap<Object, SavedQueryDescriptorState> mSavedQueryDescriptorStates = new HashMap<Object, SavedQueryDescriptorState>();

    /**
     * Set when a library or device change arrives while the controller is hidden; onVisible
     * consumes it with a single refresh.
     */
    private boolean mShouldRefreshQueryResultsWhenBecomingVisible;

    /**
     * Optional; a layout without a progress view leaves this null, and setQueryProgressVisible
     * then only records the flag.
     */
    private FadingProgressBar mMediaLoadingView;

    public MediaContentViewController()
    {
        mSelection = new Selection();
    }

    /**
     * Called from onCreateContentView and, when allowed, from onConfigurationChanged; the column
     * count must be set first because the collapsed size is derived from it.
     */
    protected void computeListViewLayoutParametersFromScreenConfiguration(Configuration configuration)
    {
        mNumberOfDisplayedColumns = getNumberOfColumnsForScreenConfiguration(configuration);
        mCollapsedSectionSize = mNumberOfDisplayedColumns * COLLAPSED_SECTION_MAX_ROWS;
    }

    /**
     * Landscape gives 5 columns on a phone and 6 otherwise; portrait gives 3 on a phone and 4
     * otherwise.
     */
    protected int getNumberOfColumnsForScreenConfiguration(Configuration configuration)
    {
        int orientation = configuration.orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            return isPhone() ? 5 : 6;
        }
        else
        {
            return isPhone() ? 3 : 4;
        }
    }

    public final int getNumberOfDisplayedColumns()
    {
        return mNumberOfDisplayedColumns;
    }

    public final int getCollapsedSectionSize()
    {
        return mCollapsedSectionSize;
    }

    public final boolean isSelectionMode()
    {
        return mIsSelectionMode;
    }

    public final void setSelectionMode(boolean isSelectionMode)
    {
        setSelectionMode(isSelectionMode, true);
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise the subclass hook runs before reloadData,
     * so rows are rebuilt with the new mode already in place.
     */
    public final void setSelectionMode(boolean isSelectionMode, boolean animated)
    {
        if (mIsSelectionMode != isSelectionMode)
        {
            mIsSelectionMode = isSelectionMode;

            onSelectionModeDidChange(isSelectionMode, animated);
            reloadData();
        }
    }

    /**
     * Only tablets recompute columns on a configuration change by default; other devices keep the
     * count fixed when the view was created.
     */
    protected boolean shouldRecomputeTableLayoutOnConfigurationChange()
    {
        return isTablet();
    }

    public final Selection getSelection()
    {
        return mSelection;
    }

    /**
     * Adds the given entities to the current selection rather than replacing it, and a null
     * selection clears everything through deselectAll. The callback fires once if the source had
     * at least one entity, even if all were already selected and even during batch mode.
     */
    public void setSelection(Selection selection)
    {
        if (selection == null)
        {
            deselectAll();
            return;
        }

        int count = 0;

        for (MediaEntity mediaEntity : selection.getEntities())
        {
            mSelection.add(mediaEntity);

            count++;
        }

        if (count > 0)
        {
            onSelectionDidChange(mSelection);
        }
    }

    /**
     * Pair with endBatchSelection to group many single changes into a single onSelectionDidChange
     * call.
     */
    public void beginBatchSelection()
    {
        mIsBatchSelectionMode = true;
    }

    /**
     * Fires the callback whenever a batch was active, even if nothing changed during it, and does
     * nothing if no batch was open.
     */
    public void endBatchSelection()
    {
        if (mIsBatchSelectionMode)
        {
            mIsBatchSelectionMode = false;
            onSelectionDidChange(mSelection);
        }
    }

    /**
     * Null entities are ignored; outside batch mode each addition notifies the subclass at once.
     */
    public void selectMediaEntity(MediaEntity mediaEntity)
    {
        if (mediaEntity != null)
        {
            mSelection.add(mediaEntity);

            if (!mIsBatchSelectionMode)
            {
                onSelectionDidChange(mSelection);
            }
        }
    }

    public void deselectMediaEntity(MediaEntity mediaEntity)
    {
        if (mediaEntity != null)
        {
            mSelection.remove(mediaEntity);

            if (!mIsBatchSelectionMode)
            {
                onSelectionDidChange(mSelection);
            }
        }
    }

    /**
     * Chooses deselect or select from the current membership, so the callback rules of those two
     * methods apply here.
     */
    public void toggleSelectMediaEntity(MediaEntity mediaEntity)
    {
        if (mSelection.contains(mediaEntity))
        {
            deselectMediaEntity(mediaEntity);
        }
        else
        {
            selectMediaEntity(mediaEntity);
        }
    }

    /**
     * Clearing an already empty selection fires no callback.
     */
    public void deselectAll()
    {
        if (!mSelection.isEmpty())
        {
            mSelection.clear();

            if (!mIsBatchSelectionMode)
            {
                onSelectionDidChange(mSelection);
            }
        }
    }

    public final boolean isMediaEntitySelected(MediaEntity mediaEntity)
    {
        return mSelection.contains(mediaEntity);
    }

    public final void scrollToBeginning()
    {
        if (mTableView != null)
        {
            mTableView.scrollToTop();
        }
    }

    /**
     * Looks up the grid position of the date in the displayed result, converts its row to a table
     * position, and scrolls there with offset 0. Nothing happens when the result has no position
     * for the date.
     */
    public final void scrollToMediaItemWithReleaseDate(Date aDate)
    {
        if (mTableView != null)
        {
            GridPosition indexPath = mCurrentQueryResult.findPositionForDate(aDate);
            if (indexPath != null)
            {
                int pos = mTableView.getPositionForRow(indexPath.row, -1);
                mTableView.scrollToPosition(pos, 0);
            }
        }
    }

    /**
     * Reads the table directly, so it may only be called while the view exists, between
     * onCreateContentView and onDestroyView.
     */
    public TableView.ScrollPosition getScrollPosition()
    {
        return mTableView.getScrollPosition();
    }

    public void setScrollPosition(TableView.ScrollPosition scrollPosition)
    {
        if (mTableView != null)
        {
            mTableView.setScrollPosition(scrollPosition);
        }
    }

    /**
     * A null section, a section without a key, or a map that was never created all count as
     * collapsed.
     */
    protected boolean isSectionExpanded(Section section)
    {
        String sectionKey = section != null ? section.getKey() : null;

        if (sectionKey != null && mIsSectionExpanded != null)
        {
            Boolean result = mIsSectionExpanded.get(sectionKey);
            return result != null && result.booleanValue();
        }

        return false;
    }

    /**
     * The section must not be null. Collapsing only removes the key, so the map keeps only
     * expanded keys; the table is reloaded in either case.
     */
    protected void setSectionExpanded(Section section, boolean isExpanded)
    {
        String sectionKey = section.getKey();

        if (isExpanded)
        {
            if (mIsSectionExpanded == null)
            {
                mIsSectionExpanded = new HashMap<String, Boolean>();
            }

            mIsSectionExpanded.put(sectionKey, Boolean.TRUE);
        }
        else if (mIsSectionExpanded != null)
        {
            mIsSectionExpanded.remove(sectionKey);
        }

        reloadData();
    }

    /**
     * A descriptor saved for the key wins over the subclass default, so filters and sorting chosen
     * earlier survive a switch to another key and back.
     */
    protected MediaContentQueryDescriptor getQueryDescriptorForKey(Object key)
    {
        if (key == null)
        {
            throw new NullPointerException();
        }

        SavedQueryDescriptorState state = mSavedQueryDescriptorStates.get(key);
        MediaContentQueryDescriptor queryDescriptor = state != null ? state.descriptor : null;

        return queryDescriptor != null ? queryDescriptor : getDefaultQueryDescriptorForKey(key);
    }

    /**
     * Keys are compared by reference, and the same key object does nothing. Otherwise selection
     * mode is left, the outgoing state is saved, and a query starts for the incoming key with its
     * saved or empty scroll position.
     */
    public void makeQueryDescriptorWithKeyCurrent(Object key)
    {
        if (key == null)
        {
            throw new IllegalArgumentException();
        }

        if (key != mCurrentQueryDescriptorKey)
        {
            setSelectionMode(false, true);

            // Saving uses the table's live scroll position, so the table view must exist whenever
            // a key is already current.
            if (mCurrentQueryDescriptorKey != null)
            {
                SavedQueryDescriptorState state = new SavedQueryDescriptorState(mCurrentQueryDescriptor, mTableView.getScrollPosition());
                mSavedQueryDescriptorStates.put(mCurrentQueryDescriptorKey, state);
            }

            SavedQueryDescriptorState state = mSavedQueryDescriptorStates.get(key);
            MediaContentQueryDescriptor queryDescriptor;
            TableView.ScrollPosition pos;

            // A key seen before gets back both its descriptor and its scroll position. A new key
            // gets the subclass default (getQueryDescriptorForKey finds no saved state) and starts
            // at the top.
            if (state != null)
            {
                queryDescriptor = state.descriptor;
                pos = state.scrollPosition;
            }
            else
            {
                queryDescriptor = getQueryDescriptorForKey(key);

                if (queryDescriptor == null)
                {
                    throw new NullPointerException();
                }

                pos = TableView.EMPTY_POSITION;
            }

            // remember this descriptor key for future calls to onQueryDescriptorDidBecomeCurrent

            queryDescriptor.setPayload(key);

            // invalidate previous queryDescriptorDidBecomeCurrent state

            mQueryCompletedCountSinceMostRecentCurrentDescriptorChange = 0;
            mDidCallQueryDescriptorDidBecomeCurrent = false;

            // The hook runs before the query is issued, so subclasses can adjust the descriptor
            // that is about to be queried.
            onQueryDescriptorWillBecomeCurrent(queryDescriptor, key);

            queryWithQueryDescriptor(queryDescriptor, pos);
        }
    }

    /**
     * Hook that runs when a key is requested; the base version only logs.
     */
    protected void onQueryDescriptorWillBecomeCurrent(MediaContentQueryDescriptor aQueryDescriptor, Object aDescriptorKey)
    {
        Logger.logDebug("RP-Application", this + ".onQueryDescriptorWillBecomeCurrent(" + aDescriptorKey + ")");
    }

    /**
     * Hook that runs once per descriptor change, after the new key and descriptor have been stored
     * as current.
     */
    protected void onQueryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor aQueryDescriptor, Object aDescriptorKey)
    {
        Logger.logDebug("RP-Application", this + ".onQueryDescriptorDidBecomeCurrent(" + aDescriptorKey + ")");
    }

    public MediaContentQueryDescriptor getCurrentQueryDescriptor()
    {
        return mCurrentQueryDescriptor;
    }

    public Object getCurrentQueryDescriptorKey()
    {
        return mCurrentQueryDescriptorKey;
    }

    /**
     * Reruns the current descriptor with no scroll position to restore.
     */
    public void queryWithCurrentQueryDescriptor()
    {
        queryWithQueryDescriptor(mCurrentQueryDescriptor);
    }

    public MediaContentQueryResult getCurrentQueryResults()
    {
        return mCurrentQueryResult;
    }

    public MediaContentQueryDescriptor getCurrentQueryResultsDescriptor()
    {
        return mCurrentQueryResultDescriptor;
    }

    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor)
    {
        queryWithQueryDescriptor(queryDescriptor, null);
    }

    /**
     * Any running refresh and primary query are cancelled. The new query is built from a new
     * MediaContentQueryDescriptor made from the argument and parked in mScheduledQuery. It starts
     * now only if nothing was running; otherwise onQueryDidEnd starts it once the cancelled
     * query's end callback arrives.
     */
    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor, TableView.ScrollPosition scrollPosition)
    {
        Logger.logDebug("RP-Application", this + ".queryWithQueryDescriptor(" + queryDescriptor.getPayload() + ", " + scrollPosition + ")");

        onWillQueryWithQueryDescriptor(queryDescriptor);

        cancelCurrentRefreshQuery();
        boolean isQueryInProgress = cancelCurrentQuery();

        // Drops device tracking from earlier results, so devices of the old descriptor cannot keep
        // progress visible for the new query.
        mDevicesWhichAreaRefreshing = null;

        // Removes the 10000 ms safeguard of an earlier query, so it cannot hide progress in the
        // middle of the new one.
        cancelQueryProgressDelayedHideTimer();

        mScheduledQuery = createContentQuery();
        mScheduledQuery.setListener(this, null);
        mScheduledQuery.setQueryDescriptor(new MediaContentQueryDescriptor(queryDescriptor));
        mScheduledQuery.setScrollPosition(scrollPosition);
        // false marks this as a primary query; the end callback uses it to clear mCurrentQuery
        // rather than the refresh slot.
        mScheduledQuery.setLoaded(false);

        // Example: query A runs and the user picks key B. A is cancelled, B waits in
        // mScheduledQuery, and when A's end callback clears mCurrentQuery, onQueryDidEnd sees B
        // and starts it.
        if (!isQueryInProgress)
        {
            startScheduledQuery();
        }
    }

    /**
     * Hook that runs before any primary query is set up; empty by default.
     */
    protected void onWillQueryWithQueryDescriptor(@NonNull MediaContentQueryDescriptor aQueryDescriptor)
    {
    }

    /**
     * Factory used for both primary and refresh queries, so subclasses can supply their own query
     * type.
     */
    protected MediaContentQuery createContentQuery()
    {
        return new MediaContentQuery();
    }

    /**
     * Returns whether a primary query was running. mCurrentQuery is left set on purpose, because
     * the end callback uses it to decide when the scheduled query may start.
     */
    private boolean cancelCurrentQuery()
    {
        if (mCurrentQuery != null)
        {
            mCurrentQuery.cancelQuery();
            return true;
        }

        return false;
    }

    /**
     * Moves the scheduled query into the running slot, arms the delayed progress display, and
     * starts the query. The timer is armed when progress is not yet shown or nothing has finished
     * for the current descriptor, and at most one show timer is pending at a time.
     */
    private void startScheduledQuery()
    {
        mCurrentQuery = mScheduledQuery;
        mScheduledQuery = null;

        if (mCurrentQuery != null)
        {
            if (!isQueryProgressVisible() || mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0)
            {
                if (mQueryProgressDelayedShowTimer == null)
                {
                    mQueryProgressDelayedShowTimer = new Handler();
                    mQueryProgressDelayedShowTimer.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // If 500 ms pass before any query completes for the new
                                // descriptor, the old rows would still be shown. An empty result
                                // is installed instead and the descriptor is made current early,
                                // so the table clears while the spinner runs.
                                if (mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0 && !mDidCallQueryDescriptorDidBecomeCurrent)
                                {
                                    // show an empty query result until the first query for this descriptor completes

                                    mCurrentQueryResult = new MediaContentQueryResult();
                                    mCurrentQueryResultDescriptor = mCurrentQuery.getQueryDescriptor();

                                    queryDescriptorDidBecomeCurrent(mCurrentQuery.getQueryDescriptor());

                                    mTableView.setFastScrollingEnabled(false);
                                    reloadData();
                                }

                                // The overlay is updated after progress becomes visible, so the
                                // table is shown with the spinner rather than a no-content
                                // message.
                                setQueryProgressVisible(true);
                                updateContentOverlayView();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }, QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY);
                }
            }

            mCurrentQuery.startQuery();
        }
    }

    /**
     * Ignored while nothing has been displayed or while a primary query runs, since that query's
     * result will be newer anyway. If a refresh is already running, the request is only remembered
     * and runs after that refresh ends.
     */
    public void refreshCurrentQueryResults()
    {
        if (mCurrentQueryResultDescriptor == null || mCurrentQuery != null)
        {
            return;
        }

        Logger.logDebug("RP-Application", this + ".refreshCurrentQueryResults()");

        mIsRefreshQueryScheduled = mCurrentRefreshQuery != null;

        if (!mIsRefreshQueryScheduled)
        {
            startRateLimitedRefreshQuery();
        }
    }

    /**
     * Clears a pending rate-limit timer and the scheduled flag, and cancels a running refresh.
     * mCurrentRefreshQuery is cleared later by its end callback.
     */
    private void cancelCurrentRefreshQuery()
    {
        if (mScheduledRefreshQueryTimer != null)
        {
            mScheduledRefreshQueryTimer.removeCallbacksAndMessages(null);
            mScheduledRefreshQueryTimer = null;
        }

        mIsRefreshQueryScheduled = false;

        if (mCurrentRefreshQuery != null)
        {
            mCurrentRefreshQuery.cancelQuery();
        }
    }

    /**
     * Example: the last refresh started at 10000 and this runs at 10500, so delta is 500 and a
     * timer is set for 1500 ms. When it fires, delta is 2000, which is not below the limit, so the
     * refresh runs. Only one such timer is pending at a time.
     */
    private void startRateLimitedRefreshQuery()
    {
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - mMostRecentRefreshQueryTime;

        if (mCurrentQueryResultDescriptor == null)
        {
            return;
        }

        if (delta < MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY)
        {
            if (mScheduledRefreshQueryTimer == null)
            {
                mScheduledRefreshQueryTimer = new Handler();
                mScheduledRefreshQueryTimer.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mScheduledRefreshQueryTimer = null;
                        startRateLimitedRefreshQuery();
                    }
                }, MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY - delta);
            }
        }
        else
        {
            mMostRecentRefreshQueryTime = currentTime;
            mCurrentRefreshQuery = createContentQuery();
            mCurrentRefreshQuery.setListener(this, null);
            // The refresh reruns the descriptor of the displayed result, so it shows the same
            // content as it is now rather than a descriptor still waiting to run.
            mCurrentRefreshQuery.setQueryDescriptor(mCurrentQueryResultDescriptor);
            // true marks this as a refresh; onQueryDidEnd then keeps the old result on failure and
            // does not ask devices to refresh again.
            mCurrentRefreshQuery.setLoaded(true);

            mIsRefreshQueryScheduled = false;
            mCurrentRefreshQuery.startQuery();
        }
    }

    @Override
    public final void mediaContentQueryWillBegin(MediaContentQuery contentQuery)
    {
        onQueryWillBegin(contentQuery);
    }

    /**
     * Frees the primary or refresh slot, counts the completion, and makes the descriptor current
     * on the first completion that counts. Once the controller is no longer added, the callback
     * returns without touching any state.
     */
    @Override
    public final void mediaContentQueryDidEnd(MediaContentQuery contentQuery, MediaContentQueryResult queryResult, Exception exception)
    {
        // fragment is no longer added; ignore this
        if (!isAdded())
        {
            return;
        }

        if (contentQuery.isLoaded())
        {
            mCurrentRefreshQuery = null;
        }
        else
        {
            mCurrentQuery = null;
        }

        mQueryCompletedCount++;

        // A query superseded by a newer primary query does not count towards the current descriptor.
        if (mScheduledQuery == null && mCurrentQuery == null)
        {
            // Example: after a key change the counter is 0. If the first primary ends while
            // another primary is scheduled, the counter stays 0; when the scheduled one ends with
            // nothing pending, it becomes 1.
            mQueryCompletedCountSinceMostRecentCurrentDescriptorChange++;
        }

        // Exactly 1 means this is the first counted completion since the key change; later
        // completions raise the counter past 1 and do not repeat the call.
        if (mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 1)
        {
            queryDescriptorDidBecomeCurrent(contentQuery.getQueryDescriptor());
        }

        // Errors thrown by the subclass's result handling are printed and swallowed, so they never
        // reach the query that called back.
        try
        {
            onQueryDidEnd(contentQuery, queryResult, exception, mQueryCompletedCount);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The payload set in makeQueryDescriptorWithKeyCurrent becomes the current key here, so
     * getCurrentQueryDescriptorKey reports the old key until this runs. Errors from the subclass
     * hook are printed and swallowed.
     */
    private void queryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor queryDescriptor)
    {
        if (!mDidCallQueryDescriptorDidBecomeCurrent)
        {
            try
            {
                // descriptor key becomes authoritative

                mCurrentQueryDescriptorKey = queryDescriptor.getPayload();
                mCurrentQueryDescriptor = queryDescriptor;
                mDidCallQueryDescriptorDidBecomeCurrent = true;

                onQueryDescriptorDidBecomeCurrent(queryDescriptor, mCurrentQueryDescriptorKey);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hook that runs just before a query begins; the base version logs its payload.
     */
    protected void onQueryWillBegin(MediaContentQuery contentQuery)
    {
        Logger.logDebug("RP-Application", this + ".onQueryWillBegin(" + contentQuery.getQueryDescriptor().getPayload() + ")");
    }

    /**
     * Installs results, starts any waiting primary or refresh query, manages the progress view and
     * device refreshes, then reloads the table unless a newer primary query replaced this one. The
     * log line calls getCount on the results, so they must not be null.
     */
    protected void onQueryDidEnd(MediaContentQuery contentQuery, MediaContentQueryResult queryResults, Exception exception, int queryNumber)
    {
        boolean isRefreshQuery = contentQuery.isLoaded();

        Logger.logDebug("RP-Application", this + ".onQueryDidEnd(" + contentQuery.getQueryDescriptor().getPayload() + ", " +
                queryResults + ", " + exception + ", " + queryNumber + ", c: " + queryResults.getCount() + ")");

        // The condition reduces to: not a refresh, or no error. A primary result is therefore
        // always installed even when it failed, while a failed refresh keeps the previous result.
        if (!isRefreshQuery || (isRefreshQuery && exception == null))
        {
            mCurrentQueryResult = queryResults;
            mCurrentQueryResultDescriptor = contentQuery.getQueryDescriptor();
        }

        boolean didScheduleQuery = false;

        // A waiting primary query starts now; its result will replace this one, so the table
        // reload and device work below are skipped.
        if (mScheduledQuery != null)
        {
            didScheduleQuery = true;
            startScheduledQuery();
        }

        // Runs the refresh that was requested while the previous refresh was still in flight,
        // subject to the rate limit.
        if (mIsRefreshQueryScheduled)
        {
            startRateLimitedRefreshQuery();
        }

        // start tracking refreshing in order to display UI progress for a limited amount of time

        boolean isTrackingRefreshingDevices = false;

        // Tracking starts only for a successful primary result that is empty and not about to be
        // replaced, so the spinner stays up while the device may still deliver content.
        if (!isRefreshQuery && exception == null && !didScheduleQuery && mCurrentQueryResult.isEmpty())
        {
            isTrackingRefreshingDevices = startTrackingRefreshingDevicesForQueryDescriptor(contentQuery.getQueryDescriptor());
        }

        // hide the progress unless another query was started or devices are being tracked

        if (!didScheduleQuery && !isTrackingRefreshingDevices)
        {
            // Cancelling the show timer keeps a pending delayed show from turning progress back on
            // after it has been hidden here.
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(false);
        }

        // add the delayed hide query progress timer as a safeguard in case no device finishes refreshing

        if (isTrackingRefreshingDevices)
        {
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(true);

            // If no tracked device reports its refresh has finished, this timer hides progress
            // after 10000 ms and re-evaluates the overlay.
            mQueryProgressDelayedHideTimer = new Handler();
            mQueryProgressDelayedHideTimer.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setQueryProgressVisible(false);
                    updateContentOverlayView();
                }
            }, QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT);
        }

        // ask each applicable device to refresh

        if (!didScheduleQuery && !isRefreshQuery)
        {
            // Devices are asked to refresh only after a primary result is displayed. Refresh
            // results, which already come from device and library notifications, do not trigger
            // another round.
            refreshDevicesForQueryDescriptor(mCurrentQueryResultDescriptor);
        }

        // this query result is being displayed; update the table view

        if (!didScheduleQuery)
        {
            // Selected entities are remapped to the matching entities of the new result before the
            // table redraws them.
            if (!mSelection.isEmpty())
            {
                synchronizeSelectionWithQueryResults();
            }

            if (mTableView != null)
            {
                // The scroll position comes from the query: the saved position of a restored key,
                // EMPTY_POSITION for a new key, or null otherwise. Fast scrolling is off during
                // the reload and then set according to the new result.
                TableView.ScrollPosition scrollPosition = contentQuery.getScrollPosition();

                mTableView.setFastScrollingEnabled(false);
                reloadData(scrollPosition);
                mTableView.setFastScrollingEnabled(shouldEnableFastScrolling(mCurrentQueryResult));
            }
        }

        // queryNumber is mQueryCompletedCount, so this is the very first completion of any query
        // on this controller.
        if (queryNumber == 1)
        {
            postFinishedInitialContentQueryNotification();
        }
    }

    /**
     * By default fast scrolling is enabled only for results that have sections.
     */
    protected boolean shouldEnableFastScrolling(MediaContentQueryResult queryResults)
    {
        return queryResults.hasSections();
    }

    /**
     * Builds a fresh selection from the entities the new result can find, so entities that
     * vanished are dropped. The callback fires every time, even when nothing changed.
     */
    private void synchronizeSelectionWithQueryResults()
    {
        Selection oldSelection = mSelection;
        mSelection = new Selection();

        for (MediaEntity old : oldSelection.getEntities())
        {
            MediaEntity r = mCurrentQueryResult.findEntity(old);

            if (r != null)
            {
                mSelection.add(r);
            }
        }

        onSelectionDidChange(mSelection);
    }

    private void postFinishedInitialContentQueryNotification()
    {
        if (!mDidPostInitialContentQueryFinishedNotification)
        {
            mDidPostInitialContentQueryFinishedNotification = true;

            NotificationCenter.getInstance().postNotification(
                    NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY, null, this);
        }
    }

    /**
     * With a single target device in state value 3 that is refreshing, only that device is
     * tracked. Otherwise every device of the descriptor's flag kind that is refreshing is tracked.
     * Returns true when at least one key was recorded.
     */
    private boolean startTrackingRefreshingDevicesForQueryDescriptor(MediaContentQueryDescriptor queryDescriptor)
    {
        // single device case - associated with a query that targets a specific device

        Device device = queryDescriptor.getDevice();

        if (device != null && device.getState() == 3 && device.isRefreshing())
        {
            mDevicesWhichAreaRefreshing = new HashSet<String>(1);
            mDevicesWhichAreaRefreshing.add(device.getKey());
        }
        else
        {
            ArrayList<Device> devices = DeviceManager.getInstance().findAllOfKind(queryDescriptor.getFlags());
            for (Device d : devices)
            {
                if (d.isRefreshing())
                {
                    if (mDevicesWhichAreaRefreshing == null)
                    {
                        mDevicesWhichAreaRefreshing = new HashSet<String>(devices.size());
                    }

                    mDevicesWhichAreaRefreshing.add(d.getKey());
                }
            }
        }

        return mDevicesWhichAreaRefreshing != null;
    }

    /**
     * Removes a device once it reports it is no longer refreshing. When the last tracked device
     * finishes, the safeguard timer is dropped and progress is hidden early. Notifications for
     * untracked devices only remove a missing key.
     */
    private void trackRefreshStateChangeForDevice(Device device)
    {
        if (mDevicesWhichAreaRefreshing != null && device != null && !device.isRefreshing())
        {
            mDevicesWhichAreaRefreshing.remove(device.getKey());

            if (mDevicesWhichAreaRefreshing.isEmpty())
            {
                cancelQueryProgressDelayedHideTimer();
                setQueryProgressVisible(false);
                updateContentOverlayView();
            }
        }
    }

    /**
     * Uses the same device choice as tracking, but every chosen device is sent onStatusChanged(0),
     * whether or not it is refreshing.
     */
    private void refreshDevicesForQueryDescriptor(MediaContentQueryDescriptor queryDescriptor)
    {
        // single device case - associated with a query that targets a specific device

        Device device = queryDescriptor.getDevice();

        if (device != null && device.getState() == 3)
        {
            device.onStatusChanged(0);
        }
        else
        {
            ArrayList<Device> devices = DeviceManager.getInstance().findAllOfKind(queryDescriptor.getFlags());

            for (Device d : devices)
            {
                d.onStatusChanged(0);
            }
        }
    }

    /**
     * Removes the pending runnable and nulls the handler, so the next startScheduledQuery can arm
     * a new one.
     */
    private void cancelQueryProgressDelayedShowTimer()
    {
        if (mQueryProgressDelayedShowTimer != null)
        {
            mQueryProgressDelayedShowTimer.removeCallbacksAndMessages(null);
            mQueryProgressDelayedShowTimer = null;
        }
    }

    /**
     * Nulling the handler also marks that no safeguard is pending.
     */
    private void cancelQueryProgressDelayedHideTimer()
    {
        if (mQueryProgressDelayedHideTimer != null)
        {
            mQueryProgressDelayedHideTimer.removeCallbacksAndMessages(null);
            mQueryProgressDelayedHideTimer = null;
        }
    }

    protected boolean isQueryProgressVisible()
    {
        return mIsQueryProgressVisible;
    }

    /**
     * Acts only on a real change. The flag is recorded even without a progress view, so onVisible
     * and the overlay logic can still read it.
     */
    protected void setQueryProgressVisible(boolean isQueryProgressVisible)
    {
        if (isQueryProgressVisible != mIsQueryProgressVisible)
        {
            mIsQueryProgressVisible = isQueryProgressVisible;

            if (mMediaLoadingView != null)
            {
                if (isQueryProgressVisible)
                {
                    mMediaLoadingView.show();
                }
                else
                {
                    mMediaLoadingView.hide();
                }
            }
        }
    }

    /**
     * A refresh is deferred while the controller is not visible or its user-visible hint is false.
     */
    protected boolean shouldDeferRefreshQuery()
    {
        return !isVisible() || !getUserVisibleHint();
    }

    protected TableView getTableView()
    {
        return mTableView;
    }

    protected void reloadData()
    {
        reloadData(null);
    }

    /**
     * The overlay is updated before the reload, so the table's visibility already matches the new
     * state when its rows are rebuilt.
     */
    protected void reloadData(TableView.ScrollPosition scrollPosition)
    {
        if (mTableView != null)
        {
            updateContentOverlayView();

            mTableView.reloadData();
            mTableView.setScrollPosition(scrollPosition);
        }
    }

    /**
     * Cancels pending image requests of visible cells; only cells that implement
     * CancellableImageCell are affected.
     */
    protected void cancelImageLoading()
    {
        if (mTableView != null)
        {
            for (View view : mTableView.getVisibleTableViewCells())
            {
                cancelImageLoading(view);
            }
        }
    }

    protected void cancelImageLoading(View view)
    {
        if (view instanceof CancellableImageCell)
        {
            ((CancellableImageCell) view).cancelRequest();
        }
    }

    /**
     * Default data source methods describe an empty table; subclasses override them with the real
     * sections and rows.
     */
    @Override
    public int getNumberOfSections()
    {
        return 0;
    }

    @Override
    public boolean hasHeaderForSection(int section)
    {
        return false;
    }

    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup parent)
    {
        return null;
    }

    @Override
    public int getSectionHeaderViewTypeCount()
    {
        return 0;
    }

    @Override
    public int getSectionHeaderViewType(int section)
    {
        return 0;
    }

    @Override
    public int getNumberOfRowsForSection(int section)
    {
        return 0;
    }

    @Override
    public View getRowView(int section, int row, View view, ViewGroup parent)
    {
        return null;
    }

    @Override
    public int getRowViewTypeCount()
    {
        return 0;
    }

    @Override
    public int getRowViewType(int section, int row)
    {
        return 0;
    }

    @Override
    public List<TableView.IndexEntry> getSectionIndexEntries()
    {
        return null;
    }

    @Override
    public void prepareViewForReuse(View view)
    {
    }

    /**
     * Null entities and custom-action entries can never be selected.
     */
    protected boolean isMediaEntitySelectable(@Nullable MediaEntity mediaEntity)
    {
        if (mediaEntity == null)
        {
            return false;
        }

        return !mediaEntity.isCustomAction();
    }

    /**
     * Must return a non-null descriptor for every key it is given;
     * makeQueryDescriptorWithKeyCurrent throws NullPointerException otherwise.
     */
    protected abstract MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object key);

    /**
     * Key used on the first visible pass and in onCreate to build the initial empty descriptor.
     */
    protected abstract Object getDefaultQueryDescriptorKey();

    protected void onSelectionDidChange(Selection selection)
    {
    }

    protected void onSelectionModeDidChange(boolean isSelectionMode, boolean animated)
    {
    }

    /**
     * By default library changes never requery, while device state changes always do.
     */
    protected boolean shouldRequeryForMediaLibraryChange(MediaLibraryNotification<ManagedEntity> notification, MediaContentQueryDescriptor queryDescriptor)
    {
        return false;
    }

    protected boolean shouldRequeryForDeviceStateChange(Device device, MediaContentQueryDescriptor queryDescriptor)
    {
        return true;
    }

    protected boolean shouldEnableContentOverlay()
    {
        return true;
    }

    /**
     * The base version fills options only for the no-network and no-content-with-filter kinds.
     * Every other kind gets an empty map, which updateContentOverlayView treats as no overlay. It
     * reads the flags of the result descriptor, which must therefore be set.
     */
    protected Map<String, Object> getConfigurationOptionsForMediaContentOverlayWithType(int overlayType)
    {
        Map<String, Object> configOptions = new HashMap<String, Object>(8);

        Integer messageImageId = null;
        String messageTitle = null;
        String messageBody = null;

        int deviceType = mCurrentQueryResultDescriptor.getFlags();

        if (overlayType == CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION)
        {
            messageImageId = R.drawable.icon_status_connection;

            // The title is formatted with the filter name that matches the descriptor's flags.
            messageTitle = getString(R.string.cv_co_disconnected_title, getDeviceFilterNameForDeviceType(deviceType));
            messageBody = getString(R.string.cv_co_disconnected_message);
        }
        else if (overlayType == CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER)
        {
            messageImageId = R.drawable.icon_status_filter;

            messageTitle = getString(R.string.cv_co_nocontentwithfilter_title);
        }

        if (messageImageId != null || messageTitle != null || messageBody != null)
        {
            if (messageImageId != null)
            {
                configOptions.put(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID, messageImageId);
            }
            if (messageTitle != null)
            {
                configOptions.put(CONTENT_OVERLAY_OPTION_TITLE, messageTitle);
            }
            if (messageBody != null)
            {
                configOptions.put(CONTENT_OVERLAY_OPTION_MESSAGE, messageBody);
            }
        }

        return configOptions;
    }

    /**
     * Identity by default; subclasses can replace or suppress the kind chosen from connectivity
     * and result state.
     */
    protected int getMediaContentOverlayTypeForProposedMediaContentOverlayType(int proposedOverlayType)
    {
        return proposedOverlayType;
    }

    /**
     * 33803 is tested before the mask because it also shares bits with 0x8403 and would otherwise
     * pick up the dfn_phone string. Flags that match no test yield an empty name.
     */
    private String getDeviceFilterNameForDeviceType(int deviceType)
    {
        if (deviceType == 33803)
        {
            return getString(R.string.dfn_all_videos);
        }
        else if ((deviceType & 0x8403) != 0)
        {
            return getString(R.string.dfn_phone);
        }
        else if (deviceType == 8)
        {
            return getString(R.string.dfn_cloud);
        }
        else if (deviceType == 512)
        {
            return getString(R.string.dfn_facebook);
        }
        return "";
    }

    /**
     * Layout inflated by onCreateContentView; it must contain list_view, and the content_overlay
     * views as well when the overlay is enabled.
     */
    protected int getViewResourceID()
    {
        return R.layout.media_content_view_layout;
    }

    /**
     * Inflates the layout, sets the column count, binds the table to this controller, and wires up
     * the optional overlay and progress views.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Resources resources = getResources();
        View root = inflater.inflate(getViewResourceID(), null);
        Configuration configuration = resources.getConfiguration();
        computeListViewLayoutParametersFromScreenConfiguration(configuration);

        mTableView = (TableView) root.findViewById(R.id.list_view);
        // Relies on mCurrentQueryResult having been set in onCreate before the view is created.
        mTableView.setFastScrollingEnabled(shouldEnableFastScrolling(mCurrentQueryResult));

        mTableView.setDataSource(this);

        // Overlay views are looked up only when the overlay is enabled, so they stay null
        // otherwise and updateContentOverlayView returns early.
        if (shouldEnableContentOverlay())
        {
            mContentOverlayView = (ViewGroup) root.findViewById(R.id.content_overlay);
            mContentOverlayImageView = (ImageView) root.findViewById(R.id.content_overlay_image);
            mContentOverlayTitleView = (TextView) root.findViewById(R.id.content_overlay_title);
            mContentOverlayMessageView = (TextView) root.findViewById(R.id.content_overlay_message);
            mContentOverlayButton = (Button) root.findViewById(R.id.content_overlay_button);
            mContentOverlayAuxButton = (Button) root.findViewById(R.id.content_overlay_auxiliary_button);

            if (isTv())
            {
                // use larger vertical margins for the image, title and message views on TV

                int verticalMargin = (int) resources.getDimension(R.dimen.mcv_tv_no_content_overlay_vertical_margin);

                LinearLayout.LayoutParams imageViewLayoutParams = (LinearLayout.LayoutParams) mContentOverlayImageView.getLayoutParams();
                imageViewLayoutParams.setMargins(imageViewLayoutParams.leftMargin, verticalMargin, imageViewLayoutParams.rightMargin, verticalMargin);
                mContentOverlayImageView.setLayoutParams(imageViewLayoutParams);

                LinearLayout.LayoutParams titleViewLayoutParams = (LinearLayout.LayoutParams) mContentOverlayTitleView.getLayoutParams();
                titleViewLayoutParams.setMargins(titleViewLayoutParams.leftMargin, verticalMargin, titleViewLayoutParams.rightMargin, verticalMargin);
                mContentOverlayTitleView.setLayoutParams(titleViewLayoutParams);

                LinearLayout.LayoutParams messageViewLayoutParams = (LinearLayout.LayoutParams) mContentOverlayMessageView.getLayoutParams();
                messageViewLayoutParams.setMargins(messageViewLayoutParams.leftMargin, verticalMargin, messageViewLayoutParams.rightMargin, verticalMargin);
                mContentOverlayMessageView.setLayoutParams(messageViewLayoutParams);
            }

            // The listeners are attached once and call whatever runnable updateContentOverlayView
            // stored last, so the action changes without rebinding.
            mContentOverlayButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mContentOverlayButtonRunnable != null)
                    {
                        mContentOverlayButtonRunnable.run();
                    }
                }
            });

            mContentOverlayAuxButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mContentOverlayAuxButtonRunnable != null)
                    {
                        mContentOverlayAuxButtonRunnable.run();
                    }
                }
            });
        }

        // The progress view is optional; fade durations are set only when the layout has one.
        mMediaLoadingView = (FadingProgressBar) root.findViewById(R.id.progress_view);

        if (mMediaLoadingView != null)
        {
            mMediaLoadingView.setShowAnimationDuration(LOADING_VIEW_FADE_IN_DURATION);
            mMediaLoadingView.setHideAnimationDuration(LOADING_VIEW_FADE_OUT_DURATION);
        }

        return root;
    }

    @Override
    protected void onHidden()
    {
        // Stops image loads and scrolling of cells that are no longer on screen.
        cancelImageLoading();

        if (mTableView != null)
        {
            mTableView.stopScroll();
        }

        super.onHidden();
    }

    /**
     * Needs mCurrentQueryResult set by onCreate. An empty result starts the default key if no
     * query has completed, or reruns the current descriptor otherwise. A non-empty result runs the
     * refresh deferred while hidden, or else refreshes devices, reloads, and shows the spinner
     * again if progress was still marked visible.
     */
    @Override
    protected void onVisible()
    {
        super.onVisible();

        if (mCurrentQueryResult.isEmpty())
        {
            if (mQueryCompletedCount == 0)
            {
                // start running under the default media content query

                makeQueryDescriptorWithKeyCurrent(getDefaultQueryDescriptorKey());
            }
            else
            {
                // rerun the current descriptor

                queryWithCurrentQueryDescriptor();
            }
        }
        else if (mShouldRefreshQueryResultsWhenBecomingVisible)
        {
            mShouldRefreshQueryResultsWhenBecomingVisible = false;
            refreshCurrentQueryResults();
        }
        else
        {
            // refresh the devices of the current results

            if (mCurrentQueryResultDescriptor != null)
            {
                refreshDevicesForQueryDescriptor(mCurrentQueryResultDescriptor);
            }

            // reload the table and restore any progress state

            reloadData();

            if (mIsQueryProgressVisible && mMediaLoadingView != null)
            {
                mMediaLoadingView.show();
            }
        }
    }

    /**
     * Picks an overlay kind from network, device and result state, fills the overlay from the
     * options map, and shows either the overlay or the table. The overlay wins only while progress
     * is hidden. It returns early when the overlay is disabled and needs a non-null result
     * descriptor.
     */
    private void updateContentOverlayView()
    {
        if (!shouldEnableContentOverlay())
        {
            return;
        }

        View defaultFocusable = null;
        boolean isContentOverlayVisible = false;
        Map<String, Object> configurationOptions;

        if (mContentOverlayView != null)
        {
            MediaContentQueryDescriptor queryDescriptor = mCurrentQueryResultDescriptor;
            int deviceType = queryDescriptor.getFlags();
            int overlayType = CONTENT_OVERLAY_TYPE_NONE;
            int connectedDevicesCount = DeviceManager.getInstance().findAllOfKind(deviceType).size();

            // Example: no shared content, no network, no devices gives NO_NETWORK_CONNECTION. With
            // network, an empty result, two devices and no target device, the result is
            // NO_CONTENT. A target device whose state is not 3 gives NO_CONNECTED_DEVICES, and a
            // non-empty result keeps NONE.
            if (queryDescriptor.isIncludeShared() || ConnectivityChangeReceiver.isNetworkConnected(getContext()) || connectedDevicesCount > 0)
            {
                if (mCurrentQueryResult.isEmpty())
                {
                    if (queryDescriptor.isIncludeShared() || (connectedDevicesCount != 0 && (queryDescriptor.getDevice() == null || queryDescriptor.getDevice().getState() == 3)))
                    {
                        // no content although devices are available
                        overlayType = CONTENT_OVERLAY_TYPE_NO_CONTENT;
                    }
                    else
                    {
                        // no content and no connected device to provide it
                        overlayType = CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES;
                    }
                }
            }
            else
            {
                // No network connection.
                overlayType = CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION;
            }

            overlayType = getMediaContentOverlayTypeForProposedMediaContentOverlayType(overlayType);

            // A null or empty options map means no overlay, even when a kind was chosen.
            if (overlayType != CONTENT_OVERLAY_TYPE_NONE && (configurationOptions = getConfigurationOptionsForMediaContentOverlayWithType(overlayType)) != null
                    && configurationOptions.size() > 0)
            {
                Integer messageImageId = (Integer) configurationOptions.get(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID);
                String messageTitle = (String) configurationOptions.get(CONTENT_OVERLAY_OPTION_TITLE);
                String messageBody = (String) configurationOptions.get(CONTENT_OVERLAY_OPTION_MESSAGE);
                String actionTitle = (String) configurationOptions.get(CONTENT_OVERLAY_OPTION_ACTION_TEXT);
                Runnable actionRunnable = (Runnable) configurationOptions.get(CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE);
                String auxiliaryActionTitle = (String) configurationOptions.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT);
                Runnable auxiliaryActionRunnable = (Runnable) configurationOptions.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE);
                defaultFocusable = (View) configurationOptions.get(CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE);

                // set up viewable elements to be displayed in the content overlay

                if (messageImageId != null)
                {
                    mContentOverlayImageView.setImageResource(messageImageId);
                }
                else
                {
                    mContentOverlayImageView.setImageDrawable(null);
                }
                mContentOverlayImageView.setVisibility(messageImageId != null ? View.VISIBLE : View.GONE);

                // Views whose text or image is missing or empty are hidden instead of left blank.
                mContentOverlayTitleView.setText(messageTitle);
                mContentOverlayTitleView.setVisibility(messageTitle != null && messageTitle.length() > 0 ? View.VISIBLE : View.GONE);

                mContentOverlayMessageView.setText(messageBody);
                mContentOverlayMessageView.setVisibility(messageBody != null && messageBody.length() > 0 ? View.VISIBLE : View.GONE);

                mContentOverlayButton.setText(actionTitle);
                mContentOverlayButton.setVisibility(actionTitle != null && actionTitle.length() > 0 ? View.VISIBLE : View.GONE);
                mContentOverlayButtonRunnable = actionRunnable;

                mContentOverlayAuxButton.setText(auxiliaryActionTitle);
                mContentOverlayAuxButton.setVisibility(auxiliaryActionTitle != null && auxiliaryActionTitle.length() > 0 ? View.VISIBLE : View.GONE);
                mContentOverlayAuxButtonRunnable = auxiliaryActionRunnable;

                // the overlay is shown when configuration options were provided

                isContentOverlayVisible = true;
            }

            // The overlay is shown only when progress is hidden, so an empty result during loading
            // shows the spinner over the table instead of a message.
            if (isContentOverlayVisible && !mIsQueryProgressVisible)
            {
                mContentOverlayView.setVisibility(View.VISIBLE);
                mTableView.setVisibility(View.GONE);

                // On TV, focus goes to the supplied default view, or else to the primary button
                // when it is shown.
                if (isTv())
                {
                    if (defaultFocusable != null)
                    {
                        defaultFocusable.requestFocus();
                    }
                    else if (mContentOverlayButton.getVisibility() == View.VISIBLE)
                    {
                        mContentOverlayButton.requestFocus();
                    }
                }
            }
            else
            {
                // Texts, images and runnables are cleared when the overlay is hidden, so a stale
                // action cannot run from an invisible button.
                mContentOverlayView.setVisibility(View.GONE);
                mContentOverlayImageView.setImageDrawable(null);
                mContentOverlayTitleView.setText("");
                mContentOverlayMessageView.setText("");
                mContentOverlayButton.setText("");
                mContentOverlayButtonRunnable = null;
                mContentOverlayAuxButton.setText("");
                mContentOverlayAuxButtonRunnable = null;
                mTableView.setVisibility(View.VISIBLE);
            }
        }
    }

    // ViewController overrides

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Installs an empty result and a new descriptor built from the default one before any
        // query, so onVisible and the overlay code find non-null values. The guard keeps existing
        // state when the controller is created again.
        super.onCreate(savedInstanceState);

        if (mCurrentQueryResult == null)
        {
            if (mCurrentQueryDescriptor == null)
            {
                mCurrentQueryDescriptor = getDefaultQueryDescriptorForKey(getDefaultQueryDescriptorKey());
            }

            mCurrentQueryResult = new MediaContentQueryResult();
            mCurrentQueryResultDescriptor = new MediaContentQueryDescriptor(mCurrentQueryDescriptor);
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels every query and timer before nulling the result, so no pending runnable finds
        // the result gone.
        cancelCurrentQuery();
        cancelCurrentRefreshQuery();
        cancelQueryProgressDelayedHideTimer();
        cancelQueryProgressDelayedShowTimer();

        mCurrentQueryResult = null;
        mCurrentQueryResultDescriptor = null;
        mShouldRefreshQueryResultsWhenBecomingVisible = false;

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The same three notification names are removed in onDestroyView, so observation is tied
        // to the view's lifetime.
        super.onActivityCreated(savedInstanceState);

        // register for media content and device state change notifications

        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().addObserver(this, "dev.state.change");

        // observe changes of the devices' refreshing state

        NotificationCenter.getInstance().addObserver(this, "dev.refreshingStateDidChange");
    }

    @Override
    public void onDestroyView()
    {
        // deregister for content change notification

        NotificationCenter.getInstance().removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().removeObserver(this, "dev.state.change");
        NotificationCenter.getInstance().removeObserver(this, "dev.refreshingStateDidChange");

        cancelImageLoading();

        // View references are dropped so the controller keeps no views after they are destroyed;
        // the methods above check mTableView for this state.
        mTableView = null;
        mMediaLoadingView = null;
        mContentOverlayView = null;
        mContentOverlayImageView = null;
        mContentOverlayTitleView = null;
        mContentOverlayMessageView = null;
        mContentOverlayButton = null;
        mContentOverlayAuxButton = null;

        super.onDestroyView();
    }

    // NotificationObserver

    @Override
    public void handleNotification(final String notificationName, final Object param, final Object sender)
    {
        // ignore notifications we're not interested in; no reason to run in the main thread

        if (notificationName == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" ||
                notificationName == "dev.state.change" ||
                notificationName == "dev.refreshingStateDidChange")
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if ("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" == notificationName)
                    {
                        onMediaLibraryDidChangeNotification((MediaLibraryNotification) param);
                    }
                    else if ("dev.state.change" == notificationName)
                    {
                        onDeviceStateDidChangeNotification((Device) sender, (Integer) param);
                    }
                    else if ("dev.refreshingStateDidChange" == notificationName)
                    {
                        onDeviceRefreshStateDidChangeNotification((Device) sender);
                    }
                }
            });
        }
    }

    /**
     * With the data source detached, the column count is recomputed, then the source is
     * reattached, the previous scroll position restored and the table reloaded.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);

        if (shouldRecomputeTableLayoutOnConfigurationChange())
        {
            TableView.ScrollPosition scrollPosition = null;

            if (mTableView != null)
            {
                scrollPosition = mTableView.getScrollPosition();
                mTableView.setDataSource(null);
            }

            computeListViewLayoutParametersFromScreenConfiguration(configuration);

            if (mTableView != null)
            {
                mTableView.setDataSource(this);
                mTableView.setScrollPosition(scrollPosition);

                reloadData();
            }
        }
    }

    /**
     * When deferring, a single flag stands in for any number of changes, and onVisible turns it
     * into one refresh.
     */
    protected void onMediaLibraryDidChangeNotification(MediaLibraryNotification<ManagedEntity> notification)
    {
        // defer the refresh until the view becomes visible

        if (shouldDeferRefreshQuery())
        {
            mShouldRefreshQueryResultsWhenBecomingVisible = true;
        }
        else if (shouldRequeryForMediaLibraryChange(notification, mCurrentQueryResultDescriptor))
        {
            refreshCurrentQueryResults();
        }
    }

    /**
     * The condition reduces to state 3 or flags 3. Example: state 3 counts whatever the flags;
     * state 1 with flags 3 counts; state 1 with flags 0 is ignored.
     */
    protected void onDeviceStateDidChangeNotification(Device device, int flags)
    {
        int state = device.getState();

        boolean affectsConnection = (state == 3) ||
                (state != 3 && flags == 3);

        if (affectsConnection)
        {
            // defer the refresh until the view becomes visible

            if (shouldDeferRefreshQuery())
            {
                mShouldRefreshQueryResultsWhenBecomingVisible = true;
            }
            else if (shouldRequeryForDeviceStateChange(device, mCurrentQueryResultDescriptor))
            {
                refreshCurrentQueryResults();
            }
        }
    }

    /**
     * Refresh-state changes only update device tracking; they never start a query.
     */
    protected void onDeviceRefreshStateDidChangeNotification(Device device)
    {
        trackRefreshStateChangeForDevice(device);
    }

    /**
     * Same as the four-argument version without an alternate resource, since 0 disables it.
     */
    protected String getSelectedStringBasedOnCurrentFilter(int resIdForType1, int resIdForType2, int resIdForType3)
    {
        return getSelectedStringBasedOnCurrentFilter(resIdForType1, resIdForType2, resIdForType3, 0);
    }

    /**
     * Group type 1 picks the second resource, group type 2 the third, and any other value the
     * first. The alternate wins only when it is above 0 and both group type and sort index are 2.
     * Example: group 2, sort 2, alternate 0 gives the third resource.
     */
    protected String getSelectedStringBasedOnCurrentFilter(int resIdForType1, int resIdForType2, int resIdForType3, int resIdForAlternateNameSort)
    {
        // picks the string resource matching the current group type and sort

        int catalogStringResourceId = resIdForType1;
        int groupFilterType = mCurrentQueryResultDescriptor.getGroupType();
        int sortType = mCurrentQueryResultDescriptor.getSortIndex();

        if (resIdForAlternateNameSort > 0 && groupFilterType == 2 &&
                sortType == 2)
        {
            catalogStringResourceId = resIdForAlternateNameSort;
        }
        else
        {
            switch (groupFilterType)
            {
                case 1:
                    catalogStringResourceId = resIdForType2;
                    break;

                case 2:
                    catalogStringResourceId = resIdForType3;
                    break;

                default:
                    break;
            }
        }

        return getString(catalogStringResourceId);
    }

    /**
     * Descriptor and scroll position saved for one key in mSavedQueryDescriptorStates.
     */
    private class SavedQueryDescriptorState
    {
        MediaContentQueryDescriptor descriptor;
        TableView.ScrollPosition scrollPosition;

        public SavedQueryDescriptorState(MediaContentQueryDescriptor descriptor, TableView.ScrollPosition scrollPosition)
        {
            this.descriptor = descriptor;
            this.scrollPosition = scrollPosition;
        }
    }
}

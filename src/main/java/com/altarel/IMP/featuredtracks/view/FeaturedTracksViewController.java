/*
 * Shows a sectioned list of featured tracks built from a media content query. The user can preview
 * one track at a time through a preview audio player, and the chosen track, or null on back, is
 * reported to a listener. Click type 3 selects a track or toggles its preview, and click type 0
 * hands the track to the listener and tears down. Stopping the player happens on short-lived
 * worker threads that wait on the player and then post back through the handler, either to resolve
 * the preview URL or to mark the row paused. The fields selectedItem, deselectingItem, preparing
 * and previewPlayer decide how each row is painted, and refreshVisibleCells redraws after each
 * change. Network-loss, suspension and library-change notifications are observed from construction
 * until releaseResources.
 */
package com.altarel.IMP.featuredtracks.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.featuredtracks.FeaturedTracksTokens;
import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.realtimes.engine.FeaturedTracksPreviewAudioPlayer;
import com.altarel.IMP.realtimes.engine.FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerError;
import com.altarel.IMP.realtimes.engine.FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerState;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.WrapContentLayout;
import com.altarel.IMP.ui.view.mediatiles.MediaTile;
import com.altarel.IMP.ui.view.mediatiles.RealTimesFeaturedTrackView;
import com.altarel.IMP.ui.view.mediatiles.RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;
import com.altarel.IMP.ui.viewcontroller.SortOption;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FeaturedTracksViewController extends ViewController implements
        View.OnClickListener,
        FeaturedTracksPreviewAudioPlayer.Listener,
        TableView.DataSource,
        MediaTile.OnClickHandler,
        MediaContentQuery.MediaContentQueryListener,
        NotificationObserver
{

    public interface Listener {
        void onTrackSelected(MediaItem item);
    }

    /**
     * Monitor used by getSelectedItemSync when the fetch callback reads selectedItem.
     */
    protected final Object lock = new Object();
    private FeaturedTracksPreviewAudioPlayer previewPlayer;
    private Listener listener;
    /**
     * Set when a preview is requested and cleared when the player reports PLAYING or the URL fetch
     * fails. While it is set and a player exists, the selected row is painted as preparing.
     */
    private boolean preparing = false;
    /**
     * Bound to the looper of the thread that constructs the controller, and worker threads post
     * back through it. releaseResources nulls it, and after that the worker threads return without
     * posting.
     */
    private Handler handler = new Handler();
    private MediaItem selectedItem;
    private Thread preparingThread;
    private Thread pauseThread;
    private MediaContentQueryDescriptor queryDescriptor = new MediaContentQueryDescriptor();
    private MediaContentQuery contentQuery;
    private MediaContentQueryResult queryResult;
    /**
     * Shown as DESELECTING by the next bind of the matching row, then cleared.
     */
    private MediaItem deselectingItem;
    /**
     * The row view last tapped. Player state callbacks and the pause thread set its audio state
     * directly.
     */
    private RealTimesFeaturedTrackView selectedView;
    /**
     * Keeps more than one no-network alert from showing at a time.
     */
    private boolean noNetworkAlertShowing;

    private ImageButton backButton;
    private TableView tableView;
    private FadingProgressBar progressBar;

    public FeaturedTracksViewController() {
        // SectionsGenerator derives the section properties from this sort option, so the sort must
        // be set before propertiesFor is called below.
        queryDescriptor.setQueryOptions(new SortOption(7, true));
        queryDescriptor.setMediaKinds(1);
        queryDescriptor.setGroupFlags(1);
        queryDescriptor.setGroupType(0);
        queryDescriptor.setFlags(16448);
        queryDescriptor.setIncludeHidden(false);
        queryDescriptor.setExcludeVirtual(true);
        queryDescriptor.setAllowEmpty(true);
        queryDescriptor.setIncludeEmpty(true);
        PropertySet properties = new PropertySet();
        properties.addAll(SectionsGenerator.propertiesFor(queryDescriptor.getQueryOptions()));
        queryDescriptor.setProperties(properties);
        NotificationCenter center = NotificationCenter.getInstance();
        // These observers stay registered until releaseResources removes them.
        center.addObserver(this, "app.suspending");
        center.addObserver(this, "com.altarel.nm.didDisconnect");
        center.addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");

        // The player is created here up front. stopPreview nulls it and startPreview creates a new
        // one when needed.
        previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
        previewPlayer.setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives the table data source methods an empty result to read before the first query ends.
        if (queryResult == null) {
            queryResult = new MediaContentQueryResult();
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain back_button, title, list_view and fading_progress_bar, because
        // each is looked up and used without a null check.
        View view = inflater.inflate(R.layout.realtimes_featured_items_filter_dialog, container,
                false);

        backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(R.string.rt_featured_tracks_dialog_title);

        tableView = view.findViewById(R.id.list_view);
        tableView.setDataSource(this);

        progressBar = view.findViewById(R.id.fading_progress_bar);
        progressBar.setShowAnimationDuration(250);
        progressBar.setHideAnimationDuration(250);

        return view;

    }



    @Override
    protected void onHidden() {
        super.onHidden();

        // Stops only a playing player and keeps selectedItem, so onVisible can restart that
        // preview.
        if (previewPlayer != null && previewPlayer.isPlaying() ){
            previewPlayer.stop();
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // The query is rerun each time the controller becomes visible, and the progress bar stays
        // up until mediaContentQueryDidEnd hides it.
        reloadTracksQuery();
        // If stopPreview has already nulled the player, the preparing thread finds no player and
        // returns without fetching a URL.
        if (selectedItem != null)
            startPreviewThread(selectedItem);

    }

    private void reloadTracksQuery() {
        // Any running query is cancelled and dropped before its replacement is created and
        // started.
        if (contentQuery != null) {
            contentQuery.cancelQuery();
            contentQuery = null;
        }

        contentQuery = newTracksQuery();
        contentQuery.setListener(this, null);
        contentQuery.setQueryDescriptor(queryDescriptor);
        contentQuery.setLoaded(false);
        contentQuery.startQuery();
        progressBar.show();
    }

    /**
     * The query of both track devices. A featured track that was downloaded (the app sandbox's
     * copy, under the same global id) is listed once, where it first comes.
     */
    private MediaContentQuery newTracksQuery() {
        return new MediaContentQuery() {
            @Override
            protected List<MediaEntity> filterEntities(List<MediaEntity> entities, MediaContentQueryDescriptor descriptor) {
                // For global ids A, B, A, null, null the result is A, B, null, null: entities
                // without an id are always kept.
                Set<String> listed = new HashSet<>();
                List<MediaEntity> tracks = new ArrayList<>();
                for (MediaEntity entity : entities) {
                    // Set.add returns false for an id already seen, so only the first entity with
                    // each id passes.
                    if (entity.getGlobalPersistentID() == null || listed.add(entity.getGlobalPersistentID())) {
                        tracks.add(entity);
                    }
                }
                return tracks;
            }
        };
    }

    /**
     * Same steps as reloadTracksQuery, except that it uses setLoaded(true) and leaves the progress
     * bar alone. It runs on library change notifications.
     */
    private void reloadFavoriteQuery() {
        if (contentQuery != null) {
            contentQuery.cancelQuery();
            contentQuery = null;
        }

        contentQuery = newTracksQuery();
        contentQuery.setListener(this, null);
        contentQuery.setQueryDescriptor(queryDescriptor);
        contentQuery.setLoaded(true);
        contentQuery.startQuery();

    }

    @Override
    public void onClick(View view) {

        // Only the back button registers this listener.
        if (backButton == view) {
            onBackKeyPressed();
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        // Teardown happens before the listener is told null, and returning true marks the back key
        // as handled. The listener must have been set before this runs.
        releaseResources();
        listener.onTrackSelected(null);
        return true;
    }

    /**
     * updateVisibleCells cancels the pending request of each visible row before reloadData rebinds
     * the rows.
     */
    private void refreshVisibleCells() {
        if (tableView != null) {
            updateVisibleCells();
            tableView.reloadData();
        }
    }


    private void updateVisibleCells() {
        if (tableView == null) {
            return;
        }

        List<View> cells = tableView.getVisibleTableViewCells();
        for(View cell : cells) {
            updateCell(cell);
        }
    }


    private void updateCell(View cell) {

        if (cell instanceof WrapContentLayout) {
            WrapContentLayout layout = (WrapContentLayout) cell;
            // Depends on getRowView having put the track view as the container's only child.
            RealTimesFeaturedTrackView childCell = (RealTimesFeaturedTrackView) layout.getChildAt(0);
            childCell.cancelRequest();
        }
    }

    private void releaseResources() {

        // After this method the handler is null, so worker threads still running return without
        // posting. The observers are removed, so no further notifications reach this controller.
        selectedView = null;

        stopPreview();

        if (preparingThread != null) {
            preparingThread.interrupt();
            preparingThread = null;
        }

        if (pauseThread != null) {
            pauseThread.interrupt();
            pauseThread = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        NotificationCenter center = NotificationCenter.getInstance();
        center.removeObserver(this, "app.suspending");
        center.removeObserver(this, "com.altarel.nm.didDisconnect");
        center.removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
    }

    private void stopPreview() {

        if (previewPlayer != null) {
            previewPlayer.cancel();
            // Blocks the caller for up to the 500 timeout while the cancelled player winds down.
            previewPlayer.awaitStop(500);
            // Once this is null, togglePreview, bindTrackView and requestPreviewUrl treat the
            // player as gone. startPreview creates a new one.
            previewPlayer = null;
        }
    }

    private void startPreview() {
        // Set before the thread starts, so the refresh that follows paints the selected row as
        // preparing.
        preparing = true;

        if (previewPlayer == null) {
            previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
            previewPlayer.setListener(this);
        }

        startPreviewThread(selectedItem);
    }

    private void playItem(MediaItem item) {
        // The listener gets the item before teardown. releaseResources then interrupts the pause
        // thread just started and stops the player itself.
        pausePreview();
        listener.onTrackSelected(item);
        releaseResources();

    }

    @Override
    public void handleNotification(String eventName, final Object object, final Object sender) {
        // The disconnect work runs on the UI thread: the player stops, the current selection is
        // painted as deselecting once, the rows redraw and one alert is shown.
        if (eventName.equals("com.altarel.nm.didDisconnect")) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopPreview();
                    if (selectedItem != null) {
                        setDeselectingItem(selectedItem);
                    }

                    refreshVisibleCells();
                    showNoNetworkAlert();
                }
            });

        } else if (eventName.equals("app.suspending")) {
            // Unlike the other two events, this one stops the preview on the notifying thread.
            stopPreview();

        } else if (eventName == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE") {
            // The library change is handled on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onMediaLibraryChanged((MediaLibraryNotification) object);
                }
            });
        }
    }

    protected void onMediaLibraryChanged(MediaLibraryNotification<ManagedEntity> notification) {

        // Reloads only when the change involves the first device found with flags 64.
        if (notification.containsDevice(DeviceManager.getInstance().findFirstWithFlags(64)))
            reloadFavoriteQuery();


    }

    @Override
    public void onClick(View view, int clickType) {
        // Without a connection, the tap only raises the alert and changes no selection.
        if(!isNetworkAvailable()) {
            showNoNetworkAlert();
            return;
        }

        RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView) view;
        MediaItem item = (MediaItem) trackView.getMediaEntity();
        selectedView = trackView;
        switch (clickType) {
            case 3:
                // Compares by reference. Tapping a different item marks the old one as deselecting
                // and starts a preview of the new one, while tapping the selected item toggles its
                // preview.
                if (selectedItem != item) {
                    if (selectedItem != null) {
                        setDeselectingItem(selectedItem);
                    }
                    selectItem(item, true);
                } else {
                    togglePreview();
                }

                // Repaints all visible rows, because both the old and the new selection change
                // their audio state.
                refreshVisibleCells();

                break;
            case 0:
                // Hands the item to the listener and tears the controller down.
                playItem(item);
                break;
        }
    }

    /**
     * restoreSelection passes false so it only rebinds the selection. preparing is still set, so a
     * selected row with a player shows as preparing until the player reports PLAYING or a fetch
     * error.
     */
    private void selectItem(MediaItem item, boolean startPlayback) {
        preparing = true;
        selectedItem = item;

        if(startPlayback) {
            startPreview();
        }
    }

    private void setDeselectingItem(MediaItem item) {
        deselectingItem = item;
    }

    private void togglePreview() {
        // When the player is not playing or is null, a full new preview starts, which creates a
        // player if needed.
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            pausePreview();
        } else {
            startPreview();
        }
    }

    private void showPlayerError(int message) {

        Activity activity = getActivity();
        // Without an attached activity no alert is shown.
        if(activity == null) {
            return;
        }

        Resources resources = activity.getResources();

        AlertViewController.show(activity,
                resources.getString(R.string.rt_featured_items_media_player_error_title),
                resources.getString(message),
                resources.getString(R.string.dialog_button_ok),
                new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        // Dismissing the error alert stops and releases the player.
                        stopPreview();

                    }
                });
    }

    private boolean isNetworkAvailable() {
        return NetworkMonitor.getInstance().isConnected();
    }

    private void showNoNetworkAlert() {

        // The flag set below is cleared only when the alert is dismissed.
        if (noNetworkAlertShowing) {
            return;
        }

        Resources resources = getResources();

        String message = resources.getString(R.string.rt_featured_items_no_network_connection_message);
        String title = resources.getString(R.string.rt_featured_items_no_network_connection_title);
        String button = resources.getString(R.string.ok);

        noNetworkAlertShowing = true;
        AlertViewController.show(title, message, button, new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                noNetworkAlertShowing = false;

            }
        });
    }

    @Override
    public void onStateChanged(FeaturedTracksPreviewAudioPlayerState featuredTracksPreviewAudioPlayerState) {
        // Only PLAYING is handled, and all other states are ignored.
        switch (featuredTracksPreviewAudioPlayerState) {
            case PLAYING:
                // The preparing state ends here, the tapped view is set to playing directly, and
                // the other rows are repainted.
                preparing = false;

                if (selectedView != null) {
                    selectedView.setAudioState(
                            RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
                }

                refreshVisibleCells();
                break;
        }
    }

    @Override
    public void onError(FeaturedTracksPreviewAudioPlayerError featuredTracksPreviewAudioPlayerError) {
        // Each of these errors shows the same message.
        switch (featuredTracksPreviewAudioPlayerError) {
            case ITEM_TO_PREVIEW_NOT_SET:
            case ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET:
            case MEDIA_EXTRACTOR_DATASOURCE_ERROR:
            case MEDIA_FORMAT_ERROR:
            case WRONG_MIME_TYPE:
            case MEDIA_CODEC_IO_ERROR:
            case MEDIA_CODEC_INIT_ERROR:
            case UNSPECIFIED_ERROR:
                showPlayerError(R.string.rt_featured_items_media_player_error);
                break;
        }
    }


    private void pausePreview() {
        // Pausing stops the player on a worker thread. A later tap goes through startPreview and
        // fetches the URL again.
        startPauseThread();
    }


    private void requestPreviewUrl(MediaItem item) {
        item.fetchFromDevice(-1, new MediaItem.ItemCallback() {
            @Override
            public void onResult(final MediaItem item, final MediaItem.ItemResult itemResult, final Exception error) {
                // On failure, preparing is cleared and the error is shown on the UI thread.
                if (error != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            preparing = false;
                            refreshVisibleCells();
                            showPlayerError(R.string.rt_featured_items_media_player_error);
                        }
                    });
                    return;
                }

                // Ignore results for items that are no longer selected.
                if (selectedItem == null ||
                        !getSelectedItemSync().getGlobalPersistentID().equals(item.getGlobalPersistentID())) {
                    return;
                }

                // Plays only when a player exists, no stop is pending and the player has fully
                // stopped. Otherwise the result is dropped and preparing stays set.
                if (previewPlayer == null ||
                        previewPlayer.isStopFlagSet() ||
                        previewPlayer.isStopped() == false) {
                    return;
                }

                final String url  = itemResult.getUrl().toString();
                final Map<String, String> headers = new HashMap<>();
                // The authorization token header is added only when the selected item is not on a
                // cast device.
                if (!selectedItem.isOnCastDevice()) {
                    headers.put("X-RSL-AUTHORIZATION", FeaturedTracksTokens.buildToken());
                }


                // The switch to PLAYING arrives later through onStateChanged.
                previewPlayer.play(url, headers);
            }
        });
    }

    private MediaItem getSelectedItemSync() {
        synchronized (lock) {
            return this.selectedItem;
        }
    }

    private void startPreviewThread(final MediaItem item) {
        if (preparingThread != null) {
            // The earlier preparing thread is interrupted but not joined before the new one
            // replaces it.
            preparingThread.interrupt();
        }

        // Stop the current playback off the UI thread, then resolve the new preview on it.
        preparingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean stopped = false;

                // Reads the field into a local so this thread keeps working with one player even
                // if the field changes meanwhile.
                final FeaturedTracksPreviewAudioPlayer current = previewPlayer;
                if (current != null && current.isStopped() == false) {
                    current.stop();
                    // If the player does not stop within the wait, the thread gives up, no URL is
                    // requested and preparing stays set.
                    stopped = current.awaitStop(500);

                } else {
                    stopped = true;
                }

                if (stopped == false) {
                    return;
                }

                FeaturedTracksPreviewAudioPlayer player = previewPlayer;
                // A null handler means resources were released, a null player means stopPreview
                // ran, and a set stop flag means a stop is still pending.
                if (handler == null || player == null || player.isStopFlagSet()) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The URL fetch starts on the handler's thread, and any exception it
                            // throws is only printed.
                            requestPreviewUrl(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }); preparingThread.start();
    }

    private void startPauseThread() {
        if (pauseThread != null) {
            pauseThread.interrupt();
        }

        // Same shape as the preparing thread, but it only stops a playing player and then paints
        // the paused state.
        pauseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean stopped = false;

                final FeaturedTracksPreviewAudioPlayer player = previewPlayer;
                if (player != null && player.isPlaying()) {
                    player.stop();
                    stopped = player.awaitStop(500);
                }

                else {
                    stopped = true;
                }

                if (stopped == false) {
                    return;
                }

                // A null handler means releaseResources has run, so there is nothing left to
                // repaint.
                if (handler == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The tapped view is set to paused directly, then all visible rows are
                        // rebound.
                        if (selectedView != null) {
                            selectedView.setAudioState(RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
                        }

                        refreshVisibleCells();
                    }
                });
            }
        });
        pauseThread.start();
    }

    private WrapContentLayout createRowContainer(Context context) {
        return new WrapContentLayout(context);
    }

    private RealTimesFeaturedTrackView createTrackView(Context context) {
        RealTimesFeaturedTrackView trackView = new RealTimesFeaturedTrackView(context);
        trackView.setClickable(true);
        trackView.setOnClickHandler(this);
        trackView.setSelectable(true);
        trackView.setTouchable(true);
        trackView.setBackgroundColor(Color.WHITE);
        return trackView;
    }

    private TextView createSectionHeader(Context context, ViewGroup container) {
        return (TextView) LayoutInflater.from(context)
                .inflate(R.layout.realtimes_featured_items_section_header, container, false);
    }

    private void bindSectionHeader(TextView textView, Section section) {
        textView.setText(section.getTitle());
    }

    private void bindTrackView(RealTimesFeaturedTrackView trackView, MediaItem item) {

        trackView.setShowPremiumBadge(false);
        // Compares by reference, so selectedItem has to be the instance from the current
        // queryResult, which restoreSelection ensures.
        if (item == selectedItem) {

            if (previewPlayer != null && previewPlayer.isPlaying()) {
                trackView.setAudioState(RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
            } else if (previewPlayer != null && preparing) {
                trackView.setAudioState(RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING);
            } else {
                trackView.setAudioState(RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
            }

        } else if (deselectingItem != null && item == deselectingItem) {

            trackView.setAudioState(RealTimesFeaturedTrackViewAudioState.AUDIO_DESELECTING);
            // Cleared after the first matching bind, so the deselecting state is painted only
            // once.
            deselectingItem = null;

        } else {
            trackView.setAudioState(RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED);
        }

        trackView.setDevice(queryDescriptor.getDevice());
        trackView.setDeviceTypeMask(queryDescriptor.getFlags());
        trackView.setMediaEntity(item);
        trackView.setHero(false);
        trackView.setEnabled(true);
        trackView.setTouchable(true);
        trackView.setSelectable(true);
        trackView.setSelected(selectedItem == item);
    }

    @Override
    public int getNumberOfSections() {
        return queryResult.getSectionCount();
    }

    @Override
    public int getNumberOfRowsForSection(int sectionIndex) {
        return queryResult.getSectionSize(sectionIndex);
    }

    @Override
    public View getRowView(int sectionIndex, int rowIndex, View view, ViewGroup viewGroup) {

        Resources resources = getResources();
        List<MediaEntity> trackList = queryResult.getSectionEntities(sectionIndex);
        // trackListCount is decremented in the padding expression to give the last row index. With
        // 3 rows, rows 0 and 1 get the spacing and row 2 gets none.
        int trackListCount = trackList.size();
        WrapContentLayout rowContainer = null;

        // A new container holds exactly one track view, and reused containers are read back
        // through child 0.
        if (view == null) {
            Context context = getActivity();
            rowContainer = createRowContainer(context);

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);

            rowContainer.setLayoutParams(params);
            RealTimesFeaturedTrackView trackView = createTrackView(context);
            rowContainer.addView(trackView);

        } else {
            rowContainer = (WrapContentLayout) view;
        }

        RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView) rowContainer.getChildAt(0);
        // Cancels any request still pending on a reused view before it is bound to another item.
        trackView.cancelRequest();

        MediaItem item = (MediaItem) trackList.get(rowIndex);
        bindTrackView(trackView, item);
        trackView.refresh();
        // Spacing below every row except the last one of the section.
        rowContainer.setPadding(0, 0, 0, (rowIndex < --trackListCount) ?
                resources.getDimensionPixelSize(R.dimen.featured_item_row_spacing) : 0);

        return rowContainer;
    }

    @Override
    public boolean hasHeaderForSection(int sectionIndex) {
        // Headers are shown for every section when the result has any content, and for none when
        // it is empty.
        return queryResult.isEmpty() == false;
    }

    @Override
    public int getSectionHeaderViewType(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public View getSectionHeaderView(int sectionIndex, View view, ViewGroup viewGroup) {

        Section section = queryResult.getSection(sectionIndex);
        TextView headerView = null;

        if (view == null) {
            headerView = (TextView) createSectionHeader(getActivity(), viewGroup);
        } else {
            headerView = (TextView) view;
        }

        bindSectionHeader(headerView, section);
        return headerView;
    }

    @Override
    public List<TableView.IndexEntry> getSectionIndexEntries() {
        return null;
    }

    @Override
    public int getRowViewType(int sectionIndex, int rowIndex) {
        return 0;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public void prepareViewForReuse(View view) {
        // A recycled row cancels its pending request before reuse.
        updateCell(view);
    }

    private void restoreSelection() {
        // The old selection is marked as deselecting and looked up in the new result. If it is
        // found, the new instance becomes selected without playback; otherwise the selection is
        // dropped.
        MediaItem cached = selectedItem;
        setDeselectingItem(cached);
        selectedItem = null;

        MediaItem item = (MediaItem)queryResult.findEntity(cached);
        if (item != null) {
            selectItem(item, false);
        }
    }

    @Override
    public void mediaContentQueryWillBegin(MediaContentQuery mediaContentQuery) {

    }

    @Override
    public void mediaContentQueryDidEnd(MediaContentQuery mediaContentQuery, MediaContentQueryResult mediaContentQueryResult, Exception e) {
        // The result is replaced first so that restoreSelection and the refresh below read the new
        // data.
        queryResult = mediaContentQueryResult;

        if (selectedItem != null)
            restoreSelection();

        refreshVisibleCells();
        // The progress bar shown by reloadTracksQuery is hidden here.
        progressBar.hide();
    }

    /**
     * Must be set before back or a play tap, because both call the listener without a null check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }


}

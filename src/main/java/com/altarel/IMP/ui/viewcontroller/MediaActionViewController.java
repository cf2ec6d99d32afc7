package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.MediaKindSet;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.SelectionActions;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.application.ToastManager;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>MediaActionViewController</code> presents a selection of actions
 * that can be taken on a key item or a selection of objects.
 */
public class MediaActionViewController implements SelectionActions.ActionCallback, SelectionActions.SaveCallback {
    
    /**
     * an interface for classes interested in monitoring progression of actions
     * requested by a <code>MediaActionViewController</code>.
     */
    public interface Delegate {
        /**
         * Called before an action starts, with the same identifier that performActionWithPayload
         * dispatched on: 1, 2, 13, 36, 37 or 38.
         */
        void mediaActionViewControllerWillPerformAction(MediaActionViewController vc, int action);
        /**
         * As sent by this controller, actionCompleted is always false. Action 0 arrives when
         * performActionWithPayload gets an unknown identifier or performMenuItem gets a null item.
         */
        void mediaActionViewControllerPresentationDidComplete(MediaActionViewController vc, int action, boolean actionCompleted);
        /**
         * Only the two save paths call this: 38 with the output story and 37 with the saved group.
         */
        void mediaActionViewControllerActionDidComplete(MediaActionViewController vc, int action, Object result);

    }

    // the action manager to use
    private SelectionActions actionManager = SelectionActions.getInstance();
    
    // the items the actions are performed on (may be one)
    private Selection selection;
    
    // the enabled actions
    private MediaKindSet enabledActions;

    // the delegate to receive progress updates
    private Delegate delegate;

    /**
     * When false, both save paths still notify the delegate but show no toast.
     */
    private boolean showsCompletionToast = true;

    /**
     * Leaves selection and enabledActions null. updateSelection must run before addMenuItems or
     * any action, because they dereference both.
     */
    public MediaActionViewController() {
    }

    /**
     * constructs a new instance of the <code>MediaActionViewController</code>
     * for the specified selection.
     * @param selection the selection on which the actions presented by the
     * controller would apply.
     * @param enabledActions the set of allowed actions, or <code>null</code>
     * to derive them from the selected entities.
     * @throws NullPointerException if <code>selection</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>selection</code> contains
     * more than one item.
     */
    public MediaActionViewController(ViewController parent, MediaItemGroup entity, Selection selection, MediaKindSet enabledActions) {
        this(entity);
        // An empty selection passes both checks and, with null enabledActions, yields an empty
        // action set.
        if (selection == null) {
            throw new NullPointerException();
        } else if (selection.size() > 1) {
            throw new IllegalArgumentException();
        }

        this.selection = selection;
        // Must follow the assignment above, because configureActions reads this.selection when
        // enabledActions is null.
        configureActions(enabledActions);
    }
    
    public MediaActionViewController(MediaItemGroup entity) {
        this();
    }

    /**
     * Updates the selection that are the subject of the controller.
     * @param selection the new selection.
     * @param enabledActions the set of allowed actions.
     */
    public void updateSelection(Selection selection, MediaKindSet enabledActions) {
        // Order matters for the same reason as in the constructor. There is no size check here, so
        // a multi-entity selection is accepted.
        this.selection = selection;
        configureActions(enabledActions);
    }

    /**
     * Sets the delegate the controller will notify about the progress of
     * the actions it performs.
     * @param delegate the delegate <code>MediaActionViewController</code> will notify.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets whether the controller shows completion toast.
     * @param showsCompletionToast <code>true</code> if the controller shows
     * completion toast, otherwise <code>false</code>.
     */
    public void setShowsCompletionToast(boolean showsCompletionToast) {
        this.showsCompletionToast = showsCompletionToast;
    }

    /**
     * adds menu items with the supported actions and availability
     * info to the specified menu.
     */
    public void addMenuItems(Menu menu) {
        // Entries are added per entity, so a selection of several shareable entities lists share
        // once for each. Entities of none of the four kinds add nothing.
        for (MediaEntity entity : selection.getEntities()) {
            if (entity.isPhoto() || entity.isVideo()) {
                addItemMenuItems(menu, (MediaItem) entity);
            } else if (entity.isEventGroup()) {
                addEventMenuItems(menu, (MediaItemGroup) entity);
            } else if (entity.isAlbum()) {
                addAlbumMenuItems(menu, (AlbumGroup) entity);
            } else if (entity.isVideoStory()) {
                addStoryMenuItems(menu, (RealTimesGroup) entity);
            }
        }
    }

    /**
     * Always installs a new set, so the bit removal below acts on a set owned by this controller.
     */
    private void configureActions(MediaKindSet enabledActions) {
        // compute the union of allowed actions on all entities
        if (enabledActions == null) {
            // Union: an action allowed for any one entity is enabled for the whole selection. An
            // empty selection enables nothing.
            this.enabledActions = new MediaKindSet();
            for (MediaEntity entity : selection.getEntities()) {
                this.enabledActions.addAll(MediaKindSet.forEntity(entity));
            }
        } else {
            this.enabledActions = new MediaKindSet(enabledActions);
        }

        // drop the transfer, share and unshare actions on this device class
        if (DeviceClassifier.getInstance().isTv()) {
            // These are the identifiers performActionWithPayload sends to cancelTransfer (13),
            // share (1) and unshare (2). Removing them here hides those entries whichever branch
            // built the set.
            this.enabledActions.removeBit(13);
            this.enabledActions.removeBit(1);
            this.enabledActions.removeBit(2);
        }
    }

    private void addItemMenuItems(Menu menu, MediaItem entity) {
        TransferManager transferManager = TransferManager.getInstance();
        List<Transfer> transfers = transferManager.getTransfers(entity);
        MenuItem item;
        Resources resources = ApplicationHolder.getInstance().getResources();
        
        // add share entry for shareable items
        if (enabledActions.hasBit(1) &&
            actionManager.isShareable(entity)) {
            menu.addItemRes(R.string.action_share, 1);
        }

        // add unshare entry where applicable
        if (enabledActions.hasBit(2) &&
            actionManager.isOnDevice(entity)) {
            menu.addItemRes(R.string.action_unshare, 2);
        }

        // add an entry for each active transfer, to allow a user to cancel it
        if (enabledActions.hasBit(13)) {
            for (Transfer transfer : transfers) {
                String title = null;
                // A retry count of exactly 1 is labelled as a download cancel, whatever the device
                // flags are.
                if (transfer.getRetryCount() == 1) {
                    title = resources.getString(R.string.action_cancel_download);
                } else {
                    String deviceName = transfer.getLocalDeviceName();
                    // Device flags are matched exactly, so a value that combines bits falls to
                    // default and that transfer gets no entry.
                    switch (transfer.getLocalDeviceFlags()) {
                        case 8:
                            // When flag 0x10 is set, title stays null and this transfer is not
                            // offered for cancelling.
                            if ((transfer.getFlags() & 0x10) == 0) {
                                title = resources.getString(R.string.action_cancel_upload_cloud);
                            }

                            break;
                        case 512:
                            title = String.format(resources.getString(R.string.action_cancel_send), deviceName);
                            break;
                        default:
                            break;
                    }
                }
                
                // The transfer is the item's tag, and performMenuItem hands it back as the payload
                // that cancelTransfer needs.
                if (title != null) {
                    item = menu.addItem(title, 13, transfer);
                    item.setEllipsize(ViewUtils.getEllipsizeAt());
                }
            }
        }
        
        // add photo edit allowance
        if (enabledActions.hasBit(36)) {
            menu.addItemRes(R.string.dovc_action_edit_photo, 36);
        }
    }
    
    /**
     * Albums, like event groups, offer only share and unshare.
     */
    private void addAlbumMenuItems(Menu menu, AlbumGroup entity) {
        // add share entry for shareable items
        if (enabledActions.hasBit(1) &&
            actionManager.isShareable(entity)) {
            menu.addItemRes(R.string.action_share, 1);
        }

        // add unshare entry where applicable
        if (enabledActions.hasBit(2) &&
            actionManager.isOnDevice(entity)) {
            menu.addItemRes(R.string.action_unshare, 2);
        }
    }
    
    private void addEventMenuItems(Menu menu, MediaItemGroup entity) {
        // add share entry for shareable items
        if (enabledActions.hasBit(1) &&
            actionManager.isShareable(entity)) {
            menu.addItemRes(R.string.action_share, 1);
        }

        // add unshare entry where applicable
        if (enabledActions.hasBit(2) &&
            actionManager.isOnDevice(entity)) {
            menu.addItemRes(R.string.action_unshare, 2);
        }
    }
    
    /**
     * Stories offer share and the two save actions, but never unshare.
     */
    private void addStoryMenuItems(Menu menu, RealTimesGroup entity) {
        // add share entry for shareable items
        if (enabledActions.hasBit(1) &&
            actionManager.isShareable((MediaEntity) entity)) {
            menu.addItemRes(R.string.action_share, 1);
        }
        
        // add save to album entry
        if (enabledActions.hasBit(37)) {
            // Only the label depends on whether the group is an album. Both labels dispatch action 37.
            menu.addItemRes(entity.getGroupType() == MediaItemGroup.TYPE_ALBUM ? R.string.action_save_story_to_album : R.string.action_save_story,
                            37);
        }

        // add save as story entry
        if (enabledActions.hasBit(38)) {
            // Ad hoc and suggested stories get the plain save label, and every other story gets
            // "save as".
            menu.addItemRes((entity.isAdHocRtGroup() || entity.isSuggestedStory()) ? R.string.action_save_story : R.string.action_save_story_as,
                            38);
        }
    }

    /**
     * Select the menu item
     *
     * @param item The menu item
     */
    public void performMenuItem(MenuItem item) {
        // A null item maps to action 0, which reaches the unknown-action branch and reports
        // presentation complete for 0.
        int action = 0;
        Object tag = null;

        if (item != null) {
            action = item.getItemId();
            tag = item.getTag();
        }

        performActionWithPayload(action, tag);
    }

    /**
     * Performs the action with the specified identifier on the selection
     * managed by the controller.
     *
     * @param action the identifier of the action to perform.
     */
    public void performAction(int action) {
        performActionWithPayload(action, null);
    }

    /**
     * Performs the action with the specified identifier and payload on the
     * selection managed by the controller.
     *
     * @param action the identifier of the action to perform.
     * @param payload the payload associated with the action.
     */
    public void performActionWithPayload(int action, Object payload) {
        boolean actionPerformed = true;

        // Each branch sends its own start notification. Only unknown identifiers are reported
        // complete here; the others report later through callbacks or in their own method.
        if (action == 1) {
            share();
        } else if (action == 2) {
            unshare();
        } else if (action == 13) {
            // A null payload throws NullPointerException inside cancelTransfer when cancel is
            // called on it.
            cancelTransfer((Transfer) payload);
        } else if (action == 38) {
            saveStoryAs();
        } else if (action == 36) {
            editPhoto();
        } else if (action == 37) {
            // Only the List type is checked at runtime, not the element type. A null payload
            // passes the cast.
            saveStoryToAlbum((List<MediaItem>)payload);
        } else {
            actionPerformed = false;
        }

        if (! actionPerformed) {
            notifyPresentationComplete(0);
        }
    }
    
    /**
     * Stops at the first story whose theme needs a connection and shows a single alert. A null or
     * empty list is valid.
     */
    private boolean validateStories(List<RealTimesGroup> stories) {
        boolean valid = true;
        if (stories != null) {
            for (RealTimesGroup story : stories) {
                if (!story.isPlayableInOfflineMode()) {
                    showIncompleteStoryAlert();
                    valid = false;
                    break;
                }
            }
        }
        
        return valid;
    }
    
    private void showIncompleteStoryAlert() {
        // The handler does nothing, so the blocked action is simply not started.
        AlertViewController.show(R.string.realtimes_inadequate_connection_title, R.string.realtimes_incomplete_story_save,
                                 R.string.ok, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int resultCode) {
            }
        });
    }

    /**
     * Saves the selected story under a title chosen by the user.
     */
    private void saveStoryAs() {
        // The delegate is told before the title dialog opens, so it hears of the action even if
        // the user cancels.
        notifyWillPerformAction(38);
        // The first selected entity must be a RealTimesGroup, or the cast throws.
        saveStory((RealTimesGroup) selection.getFirst());
    }
    
    private void saveStory(final RealTimesGroup rtGroup) {
        SelectionActions actions = SelectionActions.getInstance();
        // An already saved story skips the dialog and completes at once, with the same group as
        // input and output.
        if (actions.isSavedStory(rtGroup)) {
            onSaveComplete(rtGroup, rtGroup, null);
        } else {
            final SaveAsStoryDialog dialog = new SaveAsStoryDialog();
            dialog.setInitialText(rtGroup.getTitle());
            dialog.showModal(new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int resultCode) {
                    // Any result other than 1 leaves the story unsaved.
                    if (1 == resultCode) {
                        final String title = dialog.getEnteredText();
                        
                        // The duplicate lookup runs in doInBackground, off the main thread. The
                        // replace prompt runs in onPostExecute, on the main thread.
                        new AsyncTask<Void, Void, ManagedEntity>() {
                            @Override
                            protected ManagedEntity doInBackground(Void... params) {
                                return findExistingStory(params);
                            }
                            
                            @Override
                            protected void onPostExecute(ManagedEntity result) {
                                showReplaceDialog(result);
                            }
                            
                            protected ManagedEntity findExistingStory(Void... params) {
                                ManagedEntity existingEntity = null;
                                // When every item is external no lookup is made, and the copy is
                                // created without a replace prompt.
                                if (! IMPUtil.allExternal(rtGroup.getItems())) {
                                    // A clash means a group with the entered title and this
                                    // story's release date. Only the first match is used.
                                    MediaLibraryQuery pred = MediaLibraryQuery.forGroupTitleAndDate(title, rtGroup.getReleaseDate());
                                    List result = MediaLibrary.getInstance().queryEntities(pred);
                                    if (! result.isEmpty()) {
                                        existingEntity = (ManagedEntity) result.get(0);
                                    }
                                }
                                
                                return existingEntity;
                            }
                            
                            protected void showReplaceDialog(ManagedEntity existingEntity) {
                                if (existingEntity != null) {
                                    AlertViewController.showList(R.string.rt_realtimes_story_title, R.string.replace_existing_story,
                                                                 R.string.replace, R.string.cancel, null, new ViewController.PresentationCompletionHandler() {
                                                @Override
                                                public void viewControllerDidFinishPresentation(ViewController vc, int resultCode) {
                                                    // Declining the replace prompt ends the flow with no
                                                    // further callback.
                                                    if (1 == resultCode) {
                                                        final SelectionActions actions = SelectionActions.getInstance();
                                                        actions.createStoryCopy(rtGroup, title, new SelectionActions.SaveCallback() {
                                                            @Override
                                                            public void onSaveComplete(RealTimesGroup storyOld, RealTimesGroup storyNew, Exception ex) {
                                                                // The qualified call is needed here; an unqualified
                                                                // onSaveComplete would resolve to this anonymous
                                                                // callback and recurse.
                                                                MediaActionViewController.this.onSaveComplete(storyOld, storyNew, ex);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                } else {
                                    final SelectionActions actions = SelectionActions.getInstance();
                                    // Without a clash, this controller is itself the SaveCallback.
                                    actions.createStoryCopy(rtGroup, title, MediaActionViewController.this);
                                }
                            }
                        }.execute();
                    }
                }
            });
        }
    }
    
    private void notifyWillPerformAction(int action) {
        if (delegate != null) {
            delegate.mediaActionViewControllerWillPerformAction(this, action);
        }
    }
    
    private void notifyPresentationComplete(int action) {
        notifyPresentationCompleted(action, false);
    }
    
    private void notifyPresentationCompleted(int action, boolean actionCompleted) {
        if (delegate != null) {
            delegate.mediaActionViewControllerPresentationDidComplete(this, action, actionCompleted);
        }
    }

    /**
     * Share all entities in the selection.
     */
    /* package */ void share() {
        // A separate Selection instance goes to the action manager, so reassigning the field later
        // does not swap the object being shared.
        shareSelection(new Selection(selection));
    }
    
    private void shareSelection(final Selection selection) {
        // If any story needs a connection, nothing is shared and the delegate hears nothing.
        if (validateStories(selection.getVideoStories())) {
            notifyWillPerformAction(1);
            actionManager.shareSelection(selection, this);
        }
    }
    
    private void unshare() {
        // toDismiss is captured before the dialog opens, so a confirmed unshare acts on the
        // selection as it was then, even if updateSelection runs meanwhile.
        final Selection toDismiss = new Selection(selection.getEntities());
        
        // ask the user to confirm
        int count = toDismiss.size();
        Resources res = getAppResources();
        // The singular text is used only for exactly one item; zero uses the plural.
        String message = res.getString(count == 1 ? R.string.unshare_an_item : R.string.unshare_items);

        AlertViewController.showList(R.string.stop_sharing, message, R.string.action_unshare, R.string.cancel, null,
                new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int resultCode) {
                if (resultCode == 1) {
                    // notify we're about to perform an action
                    notifyWillPerformAction(2);

                    // unshare all selected items
                    actionManager.unshareSelection(toDismiss, MediaActionViewController.this);
                }
            }
        });
    }

    /**
     * The cancel happens synchronously and completion is reported at once. No action-complete
     * callback follows.
     */
    private void cancelTransfer(Transfer transfer) {
        // notify we're about to perform an action
        notifyWillPerformAction(13);
        
        // cancel the transfer
        transfer.cancel(1);
        
        notifyPresentationComplete(13);
    }

    /**
     * Edit the selected photo
     */
    private void editPhoto() {
        // notify we're about to perform an action
        notifyWillPerformAction(36);
    }

    @Override
    public void onSaveComplete(RealTimesGroup inputStory, RealTimesGroup outputStory, Exception exception) {
        onSaveFinished(inputStory, outputStory, exception);
    }

    /**
     * Every reported action ends with a presentation-complete notification carrying the action id
     * that SelectionActions passed in. The exceptions list may be null.
     */
    @Override
    public void onActionComplete(SelectionActions sender, int action, String deviceID,
                                 List<MediaEntity> successfulEntities,
                                 List<MediaEntity> omittedEntities,
                                 List<MediaEntity> canceledEntities,
                                 List<Exception> exceptions) {
        if (action == 8) {
            if (exceptions != null && exceptions.size() != 0) {
                for (Exception exception : exceptions) {
                    Logger.logErrorQuietly("RP-Share", exception.getMessage(), exception);
                }
            }
        } else if (action == 4) {
            if (exceptions != null && exceptions.size() != 0) {
                for (Exception exception : exceptions) {
                    // Only storage exceptions are acted on for action 4; other exception types are
                    // ignored here.
                    if (exception instanceof NotEnoughStorageException) {
                        final NotEnoughStorageException storageException = (NotEnoughStorageException) exception;
                        storageException.handleError();
                    }
                }
            }
        } else if (action == 14) {
            // One toast per successful entity. Unlike exceptions, successfulEntities is iterated
            // without a null check.
            showPublishedToasts(successfulEntities, omittedEntities, canceledEntities, exceptions);
        }

        notifyPresentationComplete(action);
    }

    private void showPublishedToasts(final List<MediaEntity> successfulEntities,
                                     final List<MediaEntity> omittedEntities,
                                     final List<MediaEntity> canceledEntities,
                                     final List<Exception> exceptions) {
        Resources res = getAppResources();

        for (MediaEntity entity : successfulEntities) {
            String toastMessage = String.format(res.getString(R.string.actionmanager_rt_published), entity.getTitle());
            ToastManager.getInstance().showMessage(toastMessage);
        }
    }

    /**
     * A notification the save operation completed or experienced and error.
     * @param inputStory the input story model object.
     * @param outputStory the output story model object.
     * @param ex the exception corresponding to an error. <code>null</code> when no error occured.
     */
    private void onSaveFinished(RealTimesGroup inputStory, RealTimesGroup outputStory, final Exception ex) {
        // A failed save produces neither a toast nor a delegate call. Success always reports
        // action 38, even when the copy came from saveStory.
        if (ex == null) {
            if (showsCompletionToast) {
                ToastManager.getInstance().showMessage(ConfigManager.getConfig().getSavedMessage());
            }

            if (delegate != null) {
                delegate.mediaActionViewControllerActionDidComplete(this, 38, outputStory);
            }
        }
    }

    /**
     * Gives a resources bundle to the caller.
     * @return a <code>Resources</code> bundle representing the application resources.
     */
    private Resources getAppResources() {
        ApplicationHolder appHolder = ApplicationHolder.getInstance();
        return appHolder.getResources();
    }

    /**
     *  Saves the selected story. Before saving, each virtual item in the story is replaced
     *  by its castable item or, failing that, by its remote-only item; one with neither is left out.
     */
    private void saveStoryToAlbum(final List<MediaItem> payloadMediaItems) {
        notifyWillPerformAction(37);

        // Scene count and prepareForSave run on the calling thread, before the background work
        // starts.
        final RealTimesGroup group = (RealTimesGroup) selection.getFirst();
        group.setSceneCount(group.getTheme().getSceneSelectionCount());
        group.prepareForSave();
        
        // save the story asynchronously
        new AsyncTask<Void, Void, Void>() {
            private boolean saveFailed;

            @Override
            protected Void doInBackground(Void... params) {
                return saveStoryInBackground(params);
            }

            protected Void saveStoryInBackground(Void... params) {
                final List<RealTimesGroup> groups = new ArrayList<>();
                groups.add(group);

                try {
                    // retrieve all items of the story
                    List<MediaItem> keyItems = group.getItems();
                    // The copy lets the loop read the old items while keyItems is cleared and
                    // refilled.
                    List<MediaItem> currentItems = new ArrayList<>(keyItems);
                    keyItems.clear();
                    for (MediaItem item : currentItems) {
                        if (item.isVirtual()) {
                            VirtualMediaItem virtualItem = (VirtualMediaItem) item;
                            MediaItem castable = virtualItem.castableOrNull();

                            if (castable != null) {
                                // first, try the castable media item
                                keyItems.add(castable);
                            } else {
                                // try remote-only item as a last resort
                                MediaItem remoteOnly = virtualItem.remoteOnlyOrNull();
                                if (remoteOnly != null) {
                                    keyItems.add(remoteOnly);
                                }
                            }
                        } else {
                            // pick the media item
                            keyItems.add(item);
                        }
                    }

                    // reconcile the story contents
                    MediaLibrary library = MediaLibrary.getInstance();
                    library.reconcileStories(groups, null, 8, 64, 4, null);

                } catch (AbortedException e) {
                    saveFailed = true;
                    Logger.logErrorQuietly("RP-RealTimes", "RealTimes save failed.", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onStorySaved(result);
            }

            protected void onStorySaved(Void result) {
                if (saveFailed) {
                    return;
                }

                if (MediaActionViewController.this.delegate != null) {
                    MediaActionViewController.this.delegate.mediaActionViewControllerActionDidComplete(MediaActionViewController.this, 37, group);
                }

                if (showsCompletionToast) {
                    ToastManager.getInstance().showMessage(ConfigManager.getConfig().getSavedMessage());
                }
            }
        }.execute();

        // Runs right after execute returns, so presentation complete for 37 reaches the delegate
        // before the background save and its action-complete call.
        notifyPresentationComplete(37);
    }

}

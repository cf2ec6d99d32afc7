/*
 * Decides which media entities can be sent, shared or unshared, and carries out those actions
 * through devices, the transfer manager, exporters and share dialogs, reporting back through
 * ActionCallback with an integer action code. A static instance is created by init with a weakly
 * held activity and is read through getInstance. Sharing runs shareSelection, then shareFiltered,
 * which sorts entities into items that are ready, unpublished stories and collages, and refused
 * ones, then routeSelection, which exports whatever needs it before handing items to
 * ShareController. createStoryCopy saves a story either by exporting it to a video or through a
 * background SaveStoryTask. The three saved* fields remember the last exported story video, so a
 * later share of the same story can reuse it.
 */
package com.altarel.IMP.ui.action;

import android.app.Activity;
import android.os.AsyncTask;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageEditorController;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageExportDialog;
import com.altarel.IMP.activity.video.VideoQuality;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.configuration.StandaloneConfiguration;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.RealTimesSession;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.viewcontroller.RealTimesExporter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.share.ShareController;
import com.altarel.RealTimesSDK.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Actions that apply to some or all items in a {@link Selection selection} of
 * media entities.
 * <p>
 * SelectionActions is a singleton that must be initialized with the activity
 * used to present views before its instance is used.
 */
public class SelectionActions
{
    /**
     * Receives the outcome of send, share and unshare. Each caller fills the lists in its own way,
     * as noted where it is invoked.
     */
    public interface ActionCallback
    {
        void onActionComplete(SelectionActions sender, int action, String deviceID, List<MediaEntity> successItems, List<MediaEntity> otherSuccessItems, List<MediaEntity> notAllowableItems, List<Exception> errors);
    }

    /**
     * e is null on success. baseStory is the story passed to createStoryCopy, and copy is the
     * saved story, which is the same object under the standalone configuration.
     */
    public interface SaveCallback
    {
        void onSaveComplete(RealTimesGroup baseStory, RealTimesGroup copy, Exception e);
    }

    /**
     * Writes a prepared story copy to the media library off the UI thread. doInBackground returns
     * the exception or null, and onPostExecute hands that result to the callback on the UI thread.
     */
    private static final class SaveStoryTask extends AsyncTask<Void, Void, Exception>
    {
        // Held strongly: the callers' action controllers are often referenced by nothing else
        // while the save runs.
        private SelectionActions.SaveCallback callback;
        private RealTimesGroup source;
        private RealTimesGroup copy;

        SaveStoryTask(RealTimesGroup sourceStory, RealTimesGroup targetStory, SelectionActions.SaveCallback callback)
        {
            super();

            this.source = sourceStory;
            this.copy = targetStory;
            this.callback = callback;
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            return saveCopy(params);
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            notifyCallback(e);
        }

        /**
         * Rebuilds the copy's item list, replacing each virtual item with its castable form, or
         * with its remote-only form when there is no castable one (that form may itself be null).
         * It then saves a one-group list. Any exception is printed and returned rather than
         * thrown, so it reaches the callback.
         */
        protected Exception saveCopy(Void... params)
        {
            try
            {
                List<MediaItem> items = copy.getItems();
                // The loop adds to items after clearing it, so it iterates over this snapshot
                // taken before the clear.
                List<MediaItem> itemsCopy = new ArrayList<MediaItem>(items);
                items.clear();
                for (MediaItem item : itemsCopy)
                {
                    if (item.isVirtual())
                    {
                        VirtualMediaItem vmi = (VirtualMediaItem)item;
                        MediaItem castable = vmi.castableOrNull();
                        items.add(castable != null ? castable : vmi.remoteOnlyOrNull());
                    }
                    else
                        items.add(item);
                }

                // Save the story copy to the media library
                List<RealTimesGroup> groups = new ArrayList<RealTimesGroup>();
                groups.add(copy);
                MediaLibrary.getInstance().saveGroups(groups, null, 8, 64, 4, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return e;
            }

            return null;
        }

        protected void notifyCallback(Exception e)
        {
            SaveCallback callback = this.callback;
            if (callback != null)
                callback.onSaveComplete(source, copy, e);
        }
    }

	/**
	 * This is null until init runs. Each call to init replaces it with a new instance bound to the
	 * given activity, and both accessors are synchronized on the class.
	 */
	private static SelectionActions instance;

	/**
	 * Initializes the singleton instance.
	 * 
	 * @param activity
	 *            Activity used to present views.
	 */
	public static synchronized void init(Activity activity)
	{
        instance = new SelectionActions(activity);
	}

	/**
	 * Obtains the initialized instance of this singleton.
	 * 
	 * @return The singleton instance.
	 */
	public static synchronized SelectionActions getInstance()
	{
        return instance;
	}

	// Member fields
    private final WeakReference<Activity> activityRef;

    /**
     * These hold the last story video exported by saveAsNewStory or by a single-story share,
     * together with its story's GPID. savedInStory is false for the first source and true for the
     * second, and isSavedStory relies on that.
     */
    private MediaItem savedItem;
    private String savedGpid;
    private boolean savedInStory;

	private SelectionActions(Activity activity)
	{
        // The activity is held weakly so the singleton does not keep it alive. get() returns null
        // once the activity is collected, and that value is passed to RealTimesExporter unchanged.
        activityRef = new WeakReference<Activity>(activity);
	}

    /**
     * Three checks run in order. An external entity on the device whose id is 8 is shareable at
     * once. Otherwise the entity's device-type mask must share a bit with 0x840b; for example, a
     * mask of 0x0001 passes, since 0x0001 & 0x840b is 1. Finally, a video story that is a preview
     * is refused.
     */
    public boolean isShareable(MediaEntity mediaEntity)
    {
        Device source =  mediaEntity.getDevice();
        if (source != null && mediaEntity.getDevice().getId() == 8 && mediaEntity.isExternal())
            return true;

        if ((mediaEntity.getDeviceTypeMask() & 0x840b) == 0)
            return false;

        return !(mediaEntity.isVideoStory() && mediaEntity.isPreview());
    }

    public boolean isOnDevice(MediaEntity mediaEntity)
    {
        Device source =  mediaEntity.getDevice();
        // An entity with no device counts as not on one.
        return  source != null && source.canHandleEntity(mediaEntity);
    }

	/**
	 * Determines whether an item can be sent to the given device.
     *
     * @param mediaEntity
     * 			The {@link MediaEntity} item being sent.
     * @param device
     * 			The destination {@link Device} item.
     * @return
     * 			Returns true if transfer allowed
	 */
    public boolean canSendTo(MediaEntity mediaEntity, Device device)
	{
        // Only media items with no existing transfer to this device qualify; the decision then
        // rests on canHandleMedia.
        if (mediaEntity instanceof MediaItem && !isTransferredTo(mediaEntity, device))
		{
            MediaItem mediaItem = (MediaItem)mediaEntity;

			return device.canHandleMedia(mediaItem);
		}

		return false;
	}

	/**
	 * Determines whether a virtual item can be sent at the given quality: the
	 * lower of the given quality and the quality of its castable item must be
	 * above the quality of its remote item.
	 * 
     * @param mediaEntity
     * 			The {@link MediaEntity} item being sent.
     * @param quality
     * 			The {@link VideoQuality} value of the desired target quality being sent.
     * @return
     * 			Returns true if transfer allowed
	 */
    public boolean canSendAtQuality(MediaEntity mediaEntity, VideoQuality quality)
	{
        // Only virtual media items that have both a castable and a remote-only form can qualify.
        // Every other entity returns false.
        if (mediaEntity instanceof MediaItem)
		{
            MediaItem mediaItem = (MediaItem)mediaEntity;
			if (!(mediaItem instanceof VirtualMediaItem))
			{
				return false;
			}

			VirtualMediaItem virtualMediaItem = (VirtualMediaItem)mediaItem;
			MediaItem vmiLocal = virtualMediaItem.castableOrNull();
			MediaItem vmiRemote = virtualMediaItem.remoteOnlyOrNull();

			if (vmiLocal == null
                    || vmiRemote == null)
			{
				return false;
			}

			VideoQuality compareLocal = VideoQuality.fromMediaItem(vmiLocal);
			VideoQuality compareRemote = VideoQuality.fromMediaItem(vmiRemote);

			// Only true when the chosen quality is above the remote quality
			VideoQuality selectedQuality = VideoQuality.chooseLowerQuality(quality, compareLocal);
			// An UNKNOWN result is refused outright instead of being compared.
			if (selectedQuality == VideoQuality.UNKNOWN)
			{
				return false;
			}

			// The test is strictly greater, so a quality equal to the remote item's quality does
			// not qualify.
			return selectedQuality.compareTo(compareRemote) > 0;
		}

		return false;
	}

    /**
     * Determines if a transfer of an item to the given device exists.
     *
     * @param mediaEntity
     * 			The {@link MediaEntity} item being sent.
     * @param device
     * 			The {@link Device} item being sent.
     * @return
     * 			Returns true if a transfer to the destination device exists.
     */
    public boolean isTransferredTo(MediaEntity mediaEntity, Device device)
    {
        if (mediaEntity instanceof MediaItem)
        {
            MediaItem mediaItem = (MediaItem)mediaEntity;
            // A match of any transfer's local device id against the device key counts; no other
            // property of the transfer is checked. The device must be non-null, because its key is
            // read here.
            List<Transfer> transfersList = TransferManager.getInstance().getTransfers(mediaItem);
            String deviceId = device.getKey();
            for (Transfer t : transfersList)
            {
                if (t.getLocalDeviceId().equals(deviceId))
                    return true;
            }
        }

        return false;
    }

    /**
     * Keeps only MediaItem instances; groups and other entities are dropped. An item qualifies
     * when canSendTo accepts it as it is, or when it has a castable form that canSendAtQuality
     * accepts with the castable's own quality as the requested one.
     */
    public Set<MediaEntity> filterSendable(Selection allEntities, Device device)
    {
        Set<MediaEntity> shareable = new HashSet<MediaEntity>();

        for (MediaEntity mediaEntity : allEntities.getEntities())
        {
            if (mediaEntity instanceof MediaItem)
            {
                MediaItem mediaItem = (MediaItem)mediaEntity;
                MediaItem castable = mediaItem.castableOrNull();

                if (canSendTo(mediaItem, device) ||
                        (castable != null && canSendAtQuality(mediaEntity, VideoQuality.fromMediaItem(castable))))
                {
                    shareable.add(mediaEntity);
                }
            }
        }

        return shareable;
    }

    /**
     * Keeps the entities for which isOnDevice holds. unshareSelection uses this set to decide what
     * to skip.
     */
    public Set<MediaEntity> filterOnDevice(Selection allEntities)
    {
        Set<MediaEntity> shareable = new HashSet<MediaEntity>();

        for (MediaEntity mediaEntity : allEntities.getEntities())
        {
            if (isOnDevice(mediaEntity))
                shareable.add(mediaEntity);
        }

        return shareable;
    }

	/**
	 * Returns the entities of a selection that are shareable.
	 * 
	 * @param allEntities
	 *            The original selection of media entities.
	 * @return A {@link Selection} with only the shareable entities.
	 */
    public Selection filterShareable(Selection allEntities)
	{
        Selection shareable = new Selection();

        for (MediaEntity mediaEntity : allEntities.getEntities())
        {
			if (isShareable(mediaEntity))
				shareable.add(mediaEntity);
		}

		return shareable;
	}

    /**
     * Exports the prepared copy to a video. Only on success does it record the video with the
     * session and in the saved* fields, then call the callback; on cancel or failure the callback
     * is never called. It is called only from createStoryCopy, and only when
     * saveRealTimesExportsToVideo is true.
     */
    private void saveAsNewStory(final RealTimesGroup originalStory, final RealTimesGroup storyCopy, SaveCallback callback)
    {
        final RealTimesSession session = RealTimesSession.getInstance();

        SaveCallback tmpCallback = callback;
        // When exports are saved to video, the session wraps the callback, and the wrapped
        // callback is the one run on success.
        if (ConfigManager.getConfig().saveRealTimesExportsToVideo())
            tmpCallback = session.wrapCallback(callback);

        final SaveCallback finalCallback = tmpCallback;

        final RealTimesExporter exporter = new RealTimesExporter(activityRef.get());
        exporter.setTitleResId(R.string.saving_your_story);
        exporter.exportGroup(storyCopy, true, new RealTimesExporter.ExportCompletionHandler()
        {
            @Override
            public void onExportComplete(RealTimesExporter sender, List<MediaItem> exportedItems, List<RealTimesGroup> failedGroups, Throwable throwable, boolean cancelled)
            {
                if (!cancelled && throwable == null)
                {
                    String filePath = exporter.buildFileName(storyCopy);
                    // This assumes the export produced at least one item; get(0) throws on an
                    // empty list.
                    session.addSavedVideo(exportedItems.get(0), filePath, storyCopy);
                    savedItem = exportedItems.get(0);
                    savedGpid = storyCopy.getGPIDForSavedRealTimes();
                    // False marks the video as a saved story, so isSavedStory matches it. The
                    // share path sets true instead.
                    savedInStory = false;
                    finalCallback.onSaveComplete(originalStory, storyCopy, null);
                }
            }
        });
    }

    public boolean isSavedStory(RealTimesGroup story)
    {
        // True only for the story whose GPID was recorded by saveAsNewStory. It is false before
        // any export and after a share-time export, because that export sets savedInStory to true.
        return story != null && !savedInStory && savedGpid != null && savedGpid.equals(story.getGPIDForSavedRealTimes());
    }

    /**
     * Turns a story into a saved RealTimes story. It copies the story, or under the standalone
     * configuration changes the original in place. It then resets the story's identity and dates
     * so it looks newly created, and saves it either by export or by a background SaveStoryTask.
     * The callback runs when saving completes.
     */
    public void createStoryCopy(RealTimesGroup originalStory, String storyName, SaveCallback callback)
    {
        // Copy the story item unless the standalone configuration is used
        AppConfig configManager = ConfigManager.getConfig();
        RealTimesGroup copyStory = (configManager instanceof StandaloneConfiguration)
                ? originalStory
                : new RealTimesGroup(originalStory);

        // Reset properties on the copy story to simulate newly created RT story
        String resourcePid = originalStory.getOriginalGroupTypeName();

        // resourcePid was read from the original before these resets, which under the standalone
        // configuration change that same object.
        copyStory.setGroupType(MediaItemGroup.TYPE_REALTIMES);
        copyStory.setGroupSubtype(Story.SUBTYPE_SAVED);
        copyStory.setObjectID(0l);
        // A null or empty name keeps the copied title and presentation title.
        if (storyName != null && !storyName.isEmpty())
        {
            copyStory.setTitle(storyName);
            copyStory.getTheme().setPresentationTitle(storyName);
        }
        DeviceManager deviceManager = DeviceManager.getInstance();
        // Takes the first device matching flag 1 and casts it to LocalDevice. With no match,
        // get(0) throws IndexOutOfBoundsException; a match that is not a LocalDevice fails the
        // cast.
        LocalDevice defaultLocalDevice = (LocalDevice) deviceManager.findAllWithFlags(1).get(0);
        copyStory.setDeviceID(defaultLocalDevice.getKey());
        // The release date is carried over from the original. The insertion date becomes now, and
        // the modification and last-played dates are cleared.
        copyStory.setReleaseDate(originalStory.getReleaseDate());
        copyStory.setLibraryInsertionDate(new Date());
        copyStory.setLastModificationDate(null);
        copyStory.setLastPlayedDate(null);
        // The scene count is taken from the theme's current scene selection.
        copyStory.setSceneCount(copyStory.getTheme().getSceneSelectionCount());

        // Export the story to a video when configured to
        if (configManager.saveRealTimesExportsToVideo())
        {
            saveAsNewStory(originalStory, copyStory, callback);
        }
        else
        {
            // Assign PID value to the story being saved
            copyStory.autoGeneratePidForSaved(resourcePid);

            // Prepare the story to be written to the media library
            copyStory.prepareForSave();

            // Save the story copy in the background
            SaveStoryTask saveTask = new SaveStoryTask(originalStory, copyStory, callback);
            // AsyncTask.execute is invoked on the calling thread, which must be the UI thread. The
            // PID and prepareForSave steps above must finish first, because saveCopy reads the
            // prepared items.
            saveTask.execute();
        }
    }

    /**
     * Requests a transfer for each sendable item inside one transfer-manager batch, then reports
     * action 4 with the device key. successItems lists every sendable entity as filtered, and
     * errors collects the exception of any request that threw; the other two lists stay empty.
     * Entities that were filtered out appear in none of the lists.
     */
    public void sendSelection(Selection allEntities, Device device, ActionCallback callback)
    {
        // Filter entities that have already been sent or can not be sent
        Set<MediaEntity> sendable = filterSendable(allEntities, device);
        List<MediaEntity> successList = new ArrayList<MediaEntity>();
        successList.addAll(sendable);
        List<MediaEntity> sentList = new ArrayList<MediaEntity>();
        List<MediaEntity> otherSuccessList = new ArrayList<MediaEntity>();
        List<MediaEntity> notAllowableList = new ArrayList<MediaEntity>();
        List<Exception> errorList = new ArrayList<Exception>();

        // The batch is registered with TransferNotifier before beginBatch and before any request.
        TransferNotifier.getInstance().trackBatch(sendable, device.getKey());

        TransferManager.getInstance().beginBatch();
        for (MediaEntity mediaEntity : sendable)
        {
            try
            {
                // The cast holds because filterSendable keeps only MediaItem instances. A request
                // that throws does not stop the remaining requests.
                device.requestTransfer((MediaItem)mediaEntity);
            }
            catch (Exception e)
            {
                errorList.add(e);
            }
        }
        TransferManager.getInstance().endBatch();

        if (callback != null)
            callback.onActionComplete(this, 4, device.getKey(), successList, otherSuccessList, notAllowableList, errorList);
	}


	/**
	 * A null item gives an empty selection, which shareFiltered answers with empty lists.
	 */
	public void shareEntity(MediaEntity item, ActionCallback callback)
    {
        Selection selection = new Selection(item);
        shareSelection(selection, callback);
	}

    public void shareSelection(Selection allEntities, ActionCallback callback)
    {
        shareFiltered(allEntities, callback);
    }

    /**
     * Sorts the shareable entities. Those with a nonzero share duration limit are refused. Video
     * stories go to editByAlbumList, and premium ones also go to notInAppList; each is replaced by
     * a saved video when one exists, and otherwise listed as unpublished. Photo collages are
     * always listed as unpublished. Everything else is shared as it is.
     */
    private void shareFiltered(Selection allEntities, ActionCallback callback)
    {
        Set<MediaEntity> shareable = new HashSet<MediaEntity>();
        List<MediaEntity> notAllowableList = new ArrayList<MediaEntity>();
        List<Story> unpublishedList = new ArrayList<Story>();
        List<RealTimesGroup> notInAppList = new ArrayList<RealTimesGroup>();
        List<Story> editByAlbumList = new ArrayList<Story>();

		// Only the shareable entities are considered
        Selection sendableSelection = filterShareable(allEntities);
        for (MediaEntity mediaEntity : sendableSelection.getEntities())
		{
            if (mediaEntity.getShareDurationLimit() != 0)
            {
                notAllowableList.add(mediaEntity);
                continue;
            }

            if (mediaEntity.isVideoStory())
            {
                RealTimesGroup story = (RealTimesGroup) mediaEntity;
                editByAlbumList.add(story);
                if (story.getPremiumFlag())
                    notInAppList.add(story);

                // The lookup is passed the value 33803. savedItem is used only when that lookup
                // finds nothing and the story's GPID equals savedGpid, that is, when this story
                // was the last one exported.
                MediaItem bestItem = story.getMostRecentlySavedRealTimesVideo(33803);
                if (bestItem == null
                        && savedGpid != null
                        && savedGpid.equals(story.getGPIDForSavedRealTimes()))
                    bestItem = savedItem;

                if (bestItem != null)
                {
                   shareable.add(bestItem);
                }
                else
                {
                   unpublishedList.add(story);
                }
            }
            else if (mediaEntity.isPhotoCollage())
            {
                PhotoCollage collage = (PhotoCollage)mediaEntity;
                editByAlbumList.add(collage);
                unpublishedList.add(collage);
            }
            else
            {
                shareable.add(mediaEntity);
            }
		}

        // notInAppList is used only in this test.
        boolean hasPendingStories = !notInAppList.isEmpty() || !unpublishedList.isEmpty();

        // With nothing to share or export, this reports action 0 with only the refused entities
        // and stops. An empty selection always ends here, so routeSelection never receives one.
        if (!hasPendingStories && shareable.isEmpty())
        {
            if (callback != null)
                callback.onActionComplete(this, 0, null, new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), notAllowableList, new ArrayList<Exception>());

            return;
        }

        // The filtered selection is passed rather than the original, so its size picks
        // routeSelection's single-item or several-item branch.
        routeSelection(sendableSelection, unpublishedList, editByAlbumList, shareable,  notAllowableList, callback);
        return;
	}

    private void presentStoryEntity(MediaEntity selection, RealTimesGroup group, ActionCallback callback)
    {
        presentEntity(selection, group, callback);
    }

    /**
     * Shares one item with its story through ShareController, using the session's story id and the
     * application holder's activity rather than activityRef. It reports action 0 with empty lists
     * as soon as share returns.
     */
    private void presentEntity(MediaEntity selection, RealTimesGroup group, ActionCallback callback)
    {
        ShareController.share(selection, group, RealTimesSession.getInstance().getStoryId(), ApplicationHolder.getInstance().getActivity());
        if (callback != null)
            callback.onActionComplete(this, 0, null, new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), new ArrayList<Exception>());
    }

    /**
     * Hands ShareController a snapshot, so later additions to the shareable set, which the export
     * handlers keep filling, do not reach it.
     */
    private void presentEntitiesCopy(Set<MediaEntity> exportedList, ActionCallback callback)
    {
        presentEntities(new HashSet<MediaEntity>(exportedList), callback);
    }

    private void presentEntities(Set<MediaEntity> eventList, ActionCallback callback)
    {
        ShareController.shareItems(eventList, ApplicationHolder.getInstance().getActivity());
        //success
        if (callback != null)
            callback.onActionComplete(this, 0, null, new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), new ArrayList<Exception>());
    }

    /**
     * Any refused entity ends the flow with a report of those entities, even when others could be
     * shared. Otherwise, a single unpublished story or collage is exported and then shared, and a
     * single ready entity is shared directly. With several entities, unpublished stories are
     * exported first, then unpublished collages go through the collage export dialog, and the
     * gathered set is shared. A cancelled or failed story export ends the flow without calling the
     * callback.
     */
    private void routeSelection(final Selection allEntities, final List<Story> untitledList,
                                final List<Story> editByAlbumList, final Set<MediaEntity> shareable,
                                final List<MediaEntity> notAllowableList, final ActionCallback callback)
    {
        if (notAllowableList.size() > 0)
        {
            //error delegate callback for invalid sends
            if (callback != null)
                callback.onActionComplete(this, 0, null, new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), notAllowableList, new ArrayList<Exception>());
        }
        else if (allEntities.size() == 1)  //we are sharing a single item
        {
            //an unpublished story or collage is exported before it is shared
            if (untitledList.size() == 1)
            {
                Story story = untitledList.get(0);
                // The single unpublished story is exported and shared with its group. The video is
                // recorded in the saved* fields with savedInStory true, so a later share of the
                // same story reuses it through shareFiltered.
                if (story.isVideoStory()) //untitled story (video)
                {
                    // Export the story to a video before sharing it
                    final RealTimesExporter exporter = new RealTimesExporter(activityRef.get());

                    final RealTimesGroup group = (RealTimesGroup)untitledList.get(0);

                    exporter.exportGroup(group, true, new RealTimesExporter.ExportCompletionHandler()
                    {
                        @Override
                        public void onExportComplete(RealTimesExporter exporter, List<MediaItem> exportedItems, List<RealTimesGroup> failedGroups, Throwable throwable, boolean cancelled)
                        {
                            if (!cancelled && throwable == null)
                            {
                                shareable.add(exportedItems.get(0));
                                savedItem = exportedItems.get(0);
                                savedGpid = group.getGPIDForSavedRealTimes();
                                savedInStory = true;
                                presentStoryEntity(savedItem, group, new ActionCallback()
                                {
                                    @Override
                                    public void onActionComplete(SelectionActions sender, int action, String deviceID, List<MediaEntity> successItems, List<MediaEntity> otherSuccessItems, List<MediaEntity> notAllowableItems, List<Exception> errors)
                                    {
                                        // The premium flag is cleared and saved only after the
                                        // share presentation reports back, and only when it was
                                        // set.
                                        if (group.getPremiumFlag())
                                            group.setAndSavePremiumFlag(false);

                                        if (callback != null)
                                            callback.onActionComplete(sender, action, deviceID, successItems, otherSuccessItems, notAllowableItems, errors);
                                    }
                                });
                            }
                        }
                    });
                }
                else if  (story.isPhotoCollage()) //untitled collage (single)
                {
                    final PhotoCollageExportDialog dialog = new PhotoCollageExportDialog();
                    dialog.setCollage((PhotoCollage)story);
                    dialog.setSkipLibrary(false);
                    dialog.setShowDate(true);
                    dialog.showModal(new ViewController.PresentationCompletionHandler()
                    {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode)
                        {
                            // Exit code 1 with no dialog error counts as a successful export.
                            // Otherwise nothing is shared and the callback is not called.
                            if (exitCode == 1
                                    && dialog.getError() == null)
                            {
                                shareable.add(dialog.getFirstExportedItem());
                                presentEntitiesCopy(shareable, new ActionCallback()
                                {
                                    @Override
                                    public void onActionComplete(SelectionActions sender, int action, String deviceID, List<MediaEntity> successItems, List<MediaEntity> otherSuccessItems, List<MediaEntity> notAllowableItems, List<Exception> errors)
                                    {
                                        if (callback != null)
                                            callback.onActionComplete(sender, action, deviceID, successItems, otherSuccessItems, notAllowableItems, errors);
                                    }
                                });
                            }
                        }
                    });
                }
            }
            else //item selected are either video, collage, or item
            {
                // A single story with a saved video (one entry in editByAlbumList and one
                // shareable item) is shared together with its group. Anything else goes through
                // shareItems.
                if (editByAlbumList != null && editByAlbumList.size() == 1 && shareable.size() == 1)
                {
                    RealTimesGroup story = (RealTimesGroup) editByAlbumList.get(0);
                    if (story.isVideoStory())
                    {
                        presentStoryEntity(shareable.iterator().next(), story, callback);
                    }
                    else
                    {
                        presentEntitiesCopy(shareable, callback);
                    }
                }
                else
                {
                    presentEntitiesCopy(shareable, callback);
                }
            }
        }
        else if (allEntities.size() > 0) //several selected items
        {
            // Unpublished stories and collages are exported before they are shared
            if (untitledList.size() > 0)
            {
                // Untitled entries are split by type: RealTimesGroup instances are stories, and
                // every other entry is cast to PhotoCollage.
                List<RealTimesGroup> videoList = new ArrayList<RealTimesGroup>();
                final ArrayList<PhotoCollage> photoCollageList = new ArrayList<PhotoCollage>();

                for (Story story : untitledList)
                {
                    if (story instanceof RealTimesGroup)
                        videoList.add((RealTimesGroup)story);
                    else
                        photoCollageList.add((PhotoCollage)story);
                }

                if (!videoList.isEmpty())
                {
                    // Export the stories to videos first, then the collages, if any
                    RealTimesExporter exporter = new RealTimesExporter(activityRef.get());
                    // The stories are exported in one call. On success their items join the
                    // shareable set; if there are collages, the set is shared only after they go
                    // through the collage dialog, otherwise it is shared at once.
                    exporter.exportGroups(videoList, true, new RealTimesExporter.ExportCompletionHandler()
                    {
                        @Override
                        public void onExportComplete(RealTimesExporter exporter, List<MediaItem> exportedItems, List<RealTimesGroup> failedGroups, Throwable throwable, boolean cancelled)
                        {
                            if (!cancelled && throwable == null)
                            {
                                shareable.addAll(exportedItems);

                                if (photoCollageList.isEmpty())
                                {
                                    presentEntitiesCopy(shareable, callback);
                                }
                                else
                                {
                                    presentCollageEditor(photoCollageList, shareable, callback);
                                }
                            }
                        }
                    });
                }
                else if (!photoCollageList.isEmpty())
                {
                    presentCollageEditor(photoCollageList, shareable, callback);
                }
            }
            else
            {
                presentEntitiesCopy(shareable, callback);
            }
        }
    }

    /**
     * Exports all the collages through one dialog and adds their items on success. The set is
     * shared whenever it is non-empty, so earlier items are still shared if this dialog is
     * cancelled. When the set is empty, the callback is not called.
     */
    private void presentCollageEditor(ArrayList<PhotoCollage> collages, final Set<MediaEntity> shareable, final ActionCallback callback)
    {
        final PhotoCollageExportDialog dialog = new PhotoCollageExportDialog();
        dialog.setCollages(collages);
        dialog.setSkipLibrary(false);
        dialog.setShowDate(true);
        dialog.showModal(new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode)
            {
                if (exitCode == 1
                        && dialog.getError() == null)
                {
                    shareable.addAll(dialog.getExportedItems());
                }

                if (!shareable.isEmpty())
                {
                    presentEntitiesCopy(shareable, new ActionCallback()
                    {
                        @Override
                        public void onActionComplete(SelectionActions sender, int action, String deviceID, List<MediaEntity> successItems, List<MediaEntity> otherSuccessItems, List<MediaEntity> notAllowableItems, List<Exception> errors)
                        {
                            if (callback != null)
                                callback.onActionComplete(sender, action, deviceID, successItems, otherSuccessItems, notAllowableItems, errors);
                        }
                    });
                }
            }
        });
    }

    /**
     * Unshares each entity that is on a device and reports action 1 once every started unshare has
     * called back. successItems holds the unshared entities, otherSuccessItems those skipped as
     * not on a device, and notAllowableItems those that failed, with their exceptions in errors.
     * The sender passed is the static instance.
     */
    public void unshareSelection(Selection allEntities, ActionCallback callback)
    {
        // Filter entities that are not on the device
        Set<MediaEntity> filteredEntities = filterOnDevice(allEntities);

        // pendingList holds every on-device entity before any unshare starts, so callbacks that
        // arrive synchronously cannot drain it to zero before the last one. If no entity is on a
        // device, no unshare starts and the callback is never called.
        final List<MediaEntity> pendingList = new ArrayList<MediaEntity>();
        pendingList.addAll(filteredEntities);
        final List<MediaEntity> unsharedList = new ArrayList<MediaEntity>();
        final List<MediaEntity> skippedList = new ArrayList<MediaEntity>();
        final List<MediaEntity> failedList = new ArrayList<MediaEntity>();
        final List<Exception> errorList = new ArrayList<Exception>();

        for (MediaEntity mediaEntity : allEntities.getEntities())
        {
            if (!filteredEntities.contains(mediaEntity))
            {
                skippedList.add(mediaEntity);
                continue;
            }

            // Track the unshare event
            EventTracker.getInstance().startEvent(mediaEntity.getGlobalPersistentID() + "Unshare");

            unshareEntity(mediaEntity, new Device.ErrorCallback()
            {
                @Override
                public void onError(Device device, Exception error)
                {
                    // A null error counts as success. Tracking receives 6 for a failure and 4 for
                    // a success.
                    pendingList.remove(mediaEntity);
                    int result;
                    if (error != null)
                    {
                        result = 6;
                        failedList.add(mediaEntity);
                        errorList.add(error);
                    }
                    else
                    {
                        result = 4;
                        unsharedList.add(mediaEntity);
                    }

                    // This fires once, when the last pending entity has been removed.
                    if (callback != null && pendingList.size() == 0)
                        callback.onActionComplete(instance, 1, null, unsharedList, skippedList, failedList, errorList);

                    EventTracker.getInstance().trackUnshare(mediaEntity, result);
                }
            });
        }
    }

    /**
     * Routes the unshare through the first device matching flag 8 by calling notifyEntityError.
     * That device answers through the ErrorCallback, whose handler above treats a null error as
     * success.
     */
    private void unshareEntity(MediaEntity mediaEntity, Device.ErrorCallback callback)
    {
        DeviceManager dm = DeviceManager.getInstance();
        Device cloud = dm.findFirstWithFlags(8);
        cloud.notifyEntityError(mediaEntity, callback);
    }

    /**
     * Collects photos for a new collage. Photo entities are cast to MediaItem, groups contribute
     * the photos among their nested items, and other entities are ignored. A photo that is both
     * selected and inside a selected group is added twice. The editor is shown modally, and
     * completionHandler receives its result.
     */
    public void showPhotoCollageEditor(Selection selection, ViewController.PresentationCompletionHandler completionHandler)
    {
        ArrayList<MediaItem> sourceForCollage = new ArrayList<MediaItem>(selection.size());
        List<MediaItem> locControlledItems;
        for (MediaEntity entity : selection.getEntities())
        {
            if (entity.isPhoto())
            {
                sourceForCollage.add((MediaItem)entity);
            }
            else if (entity instanceof MediaItemGroup)
            {
                locControlledItems = ((MediaItemGroup)entity).getNestedItemsForRealTimes();
                for (MediaItem item : locControlledItems)
                    if (item.isPhoto())
                        sourceForCollage.add(item);
            }
        }

        PhotoCollageEditorController collageEditor = new PhotoCollageEditorController();
        collageEditor.setCollage(new PhotoCollage(sourceForCollage));

        collageEditor.showModal(completionHandler);
    }
}

/*
 * Shows a modal prompt of audio sources for a story and routes the chosen source to a listener.
 * The sources are the device music picker or an in-app local track list, a featured-tracks
 * activity with an optional download step, audio taken from a video in the story, voice narration,
 * or an external music app. Activity results come back as notifications registered in the
 * constructor, and handleNotification dispatches each one back into the matching flow. Picked
 * tracks are checked, for example against a minimum length, and an error dialog can reopen the
 * picker. Selections and cancellations call the listener and then cleanup, which unregisters the
 * observers and sets mActivity to null, so an instance is not reused after that.
 */
package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.featuredtracks.FeaturedTracksActivity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.LocalTracksFilterDialog;
import com.altarel.IMP.ui.viewcontroller.MediaItemDownloadViewController;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.URL;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Observes three notification names, and the same strings are used to add, remove and match them,
 * so a rename must be mirrored in the constructor, cleanup and handleNotification.
 */
public class StoryAudioOptionsController implements NotificationObserver 
{
	public static final String AMAZON_MUSIC_PACKAGE_NAME = "com.amazon.mp3";
	
	/**
	 * Opened with ACTION_VIEW when the package above has no launch intent.
	 */
	public static final String AMAZON_MUSIC_WEB_URL = "http://www.amazon.com/gp/aw/s/ref=mh_163856011_dri_1_sa?rh=i%3Adigital-music%2Cn%3A163856011&ie=UTF8&qid=1429237094&node=163856011";
	
	/**
	 * Passed as the result limit of the media scan that runs after the user returns from the
	 * external music app.
	 */
	public static final int QUERY_LIMIT_FOR_AMAZON_PURCHASED_ITEMS	= 10;
	/**
	 * Read as 3000 against AudioExtractor durations, and as 3000 / 1000.0f = 3.0 against a video's
	 * playback duration.
	 */
	public static final int SELECTED_LOCAL_TRACK_MIN_LENGTH		= 3000;
	
	/**
	 * Callbacks for each way the flow can end; each one is invoked from a private helper that
	 * calls cleanup right after it.
	 */
	public static interface onOptionSelectedListener
	{
		void onCanceled();
		void onBundledTrackSelected(MediaItem item);
		void onFeaturedTrackSelected(MediaItem item);
		void onFeaturedTrackDownloadCanceled();
		void onLocalTrackSelected(MediaItem item);
		void onVideoTrackSelected(MediaItem item);
		void onVoiceNarrationSelected();
		void onAmazonTrackSelected(List<MediaItem> items);
	}
	
	/**
	 * Integer values stored on each prompt choice and read back in
	 * handleTracksSourceTypeSelection; both resource mappings below must have a case for every
	 * value here or they throw.
	 */
	private static final int TRACKS_SOURCE_TYPE_MY_MUSIC				= 0;
    private static final int TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS 	= 1;
    private static final int TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO		= 2;
    private static final int TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION	= 3;
    private static final int TRACKS_SOURCE_AMAZON_MUSIC					= 4;
	
	public static int MUSIC_PICKER_REQUEST_CODE = 1;
	private onOptionSelectedListener mListener;
	/**
	 * The media scanner callback reads this before posting to the UI thread, and cleanup sets it
	 * to null; volatile lets that read see the null.
	 */
	private volatile Activity mActivity;
	private RealTimesGroup mRtg;
	private MediaItemDownloadViewController mFeaturedTrackDownloadDialog;
	/**
	 * Set just before leaving for the external music app and cleared by the first app.resumed
	 * notification, so the follow-up scan runs once per exit.
	 */
	private boolean mDidUserExitToAmazonMusic;
	/**
	 * Tells the minimum-length error dialog whether a retry reopens the video selector or the
	 * music picker.
	 */
	private boolean mIsVideoSelection;
	/**
	 * Wall-clock milliseconds at the moment of leaving for the music app, passed to the scan as
	 * its starting timestamp.
	 */
	private long mUserExitToAmazonMusicTimestamp;
	/**
	 * Featured results are matched by title against the bundled list, and cleanup clears it, so
	 * the bundled setter must run before either path is reached.
	 */
	private ArrayList<MediaItem> mSelectedBundledTracks;
	private ArrayList<MediaItem> mSelectedLocalTracks;

	/**
	 * Registers for the picker, featured-tracks and app-resumed notifications at construction, so
	 * the observer is live before showOptions launches anything; the registrations last until
	 * cleanup.
	 */
	public StoryAudioOptionsController(RealTimesGroup rtg, Activity act, onOptionSelectedListener listener)
	{
		mRtg = rtg;
		mActivity = act;
		mListener = listener;
        NotificationCenter.getInstance().addObserver(this, "actvitiy.music_picker.did_finish");
        NotificationCenter.getInstance().addObserver(this, "featuredtracks.activity.did_finish");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");
	}
	
	public void showOptions()
	{
		final Prompt prompt = getPromptForTracksSourceType();
		
		prompt.showModal(new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController,
		               										int exitResultCode)
			{
				// A null choice means the prompt was dismissed without picking a source, and that
				// is handled as a cancel.
				Prompt.Choice selectedOption = prompt.getSelectedChoice();
				if(selectedOption != null)
				{
					// The value is the Integer set in promptChoiceForTracksSourceType, so the cast
					// matches.
					handleTracksSourceTypeSelection((Integer)selectedOption.getValue());
				}
				else
				{
					cancel();
				}
			}
		});
	}
	
	public void setSelectedLocalTracks(ArrayList<MediaItem> localTracks)
	{
		// Copies the list, so later changes to the caller's list do not affect this controller; a
		// null argument throws NullPointerException from the ArrayList constructor.
		mSelectedLocalTracks = new ArrayList<MediaItem>(localTracks);
	}

	public void setSelectedBundledTracks(ArrayList<MediaItem> bundledTracks)
	{
		// Same copy as the local setter; this list is searched by getBundledTrackByTitle.
		mSelectedBundledTracks = new ArrayList<MediaItem>(bundledTracks);
	}
	
	private void handleTracksSourceTypeSelection(int option)
	{
		// A value with no case does nothing, so the listener is not called and the observers stay
		// registered.
		switch (option)
		{
			case TRACKS_SOURCE_TYPE_MY_MUSIC:
				onMyLibraryTracksSource();
				break;
				
			case TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS:
				handleFeaturedTracks();
				break;
				
			case TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO:
				handleAudioFromVideoTracksSource();
				break;
				
			case TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION:
				handleVoiceNarrationTracksSource();
				break;
				
			case TRACKS_SOURCE_AMAZON_MUSIC:
				handleAmazonMusicApp();
				break;
		}
	}
	
	private void handleAmazonMusicApp()
	{
		PackageManager packageManager = mActivity.getPackageManager();
		
		//If the app can't be launched directly, fall back to the web store.
		try
		{
			Intent intent = packageManager.getLaunchIntentForPackage(AMAZON_MUSIC_PACKAGE_NAME);
			
			//If the activity exists this isn't null.
			if(null != intent)
			{
				// The flag and timestamp are set before starting the activity so the later
				// app.resumed notification finds them.
				mDidUserExitToAmazonMusic = true;
				mUserExitToAmazonMusicTimestamp = System.currentTimeMillis();
				mActivity.startActivity(intent);
			}
			else
			{
				// Throwing the checked exception sends the null-intent case to the same browser
				// fallback in the catch block.
				throw new PackageManager.NameNotFoundException();
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			launchAmazonMusicInBrowser();
		}
	}
	
	private void handleVoiceNarrationTracksSource()
	{
		onOptionSelectedListener listener = mListener;
		if(null != listener)
		{
			listener.onVoiceNarrationSelected();
		}
		cleanup();
	}
	
	private void cancel()
	{
		// Reads mListener once into a local so the null check and the call see the same value;
		// every listener helper here uses this pattern and then calls cleanup.
		onOptionSelectedListener listener = mListener;
		if(null != listener)
		{
			listener.onCanceled();
		}
		cleanup();
	}
	
	private void cleanup()
	{
        // Callers must notify the listener before this runs, because mListener is null afterward
        // and later callbacks reach nobody.
        NotificationCenter.getInstance().removeObserver(this, "actvitiy.music_picker.did_finish");
        NotificationCenter.getInstance().removeObserver(this, "featuredtracks.activity.did_finish");
        NotificationCenter.getInstance().removeObserver(this, "app.resumed");
        mFeaturedTrackDownloadDialog = null;
        mSelectedBundledTracks.clear();
        mSelectedBundledTracks.clear();
        // After this, code that reads mActivity, such as the error dialogs and pickers, can no
        // longer run for this instance.
        mActivity = null;
        mListener = null;
	}
	
	public void handleAudioFromVideoTracksSource()
	{
		// Opens a selector for a video in the current story; OK with a selection goes through the
		// length check, and any other result cancels.
		SelectVideoForRealtimesAudioViewController selectVideoVC = new SelectVideoForRealtimesAudioViewController();
		
		selectVideoVC.setStory(mRtg);
		selectVideoVC.showModal(new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController,
		               										int exitResultCode)
			{
				if (exitResultCode == ViewController.RESULT_OK)
				{
					SelectVideoForRealtimesAudioViewController vc = (SelectVideoForRealtimesAudioViewController)viewController;
					MediaItem item = (MediaItem) vc.getSelectedVideo();

					// Example: a playback duration of 2.5 is below 3000 / 1000.0f = 3.0, so the
					// length error is shown; a duration of 3.0 or more is accepted.
					if(item.getPlaybackDuration() < (SELECTED_LOCAL_TRACK_MIN_LENGTH / 1000.0f))
					{
						// Set before the dialog so its retry button reopens the video selector and
						// not the music picker.
						mIsVideoSelection = true;
						showNoMinLengthError();
					}
					else
					{
						onVideoTrackSelected(item);
					}
				}
				else
				{
					cancel();
				}
			}
		});
	}
	
	private void onMyLibraryTracksSource()
	{
		// Asks for a pick from the media store's external audio collection.
		Intent audioPick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		
		//Check if an app can handle the pick intent. If not fall back to the in-app track list.
		if(IMPUtil.isIntentResolvable(audioPick))
		{
			// The result arrives as the music_picker notification handled in handleNotification,
			// not as a callback here.
			mActivity.startActivityForResult(audioPick, MUSIC_PICKER_REQUEST_CODE);
		}
		else
		{
			handleSelectLocalTracks();
		}
	}
	
	private void handleSelectLocalTracks()
	{
		final LocalTracksFilterDialog dialog = new LocalTracksFilterDialog();
		// The current local selection is passed to the dialog as its starting state.
		dialog.present(mSelectedLocalTracks, new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController,
		               										int exitResultCode) 
			{
				if (exitResultCode == ViewController.RESULT_OK)
				{
					LocalTracksFilterDialog dialog = (LocalTracksFilterDialog)viewController;
					
					// A result with no additions selects nothing and does not call cleanup.
					// Otherwise the first item of the sorted selection is used, which requires the
					// selection to be non-empty.
					if(!dialog.hasNoAdditions())
					{
						onLocalTrackSelected(dialog.getSortedSelection().get(0));
					}
				}
				else
				{
					cancel();
				}
			}
		});
	}
	
	private void launchAmazonMusicInBrowser()
	{
		//Fallback to the web online store
		Uri uri = Uri.parse(AMAZON_MUSIC_WEB_URL);
		// The flag and timestamp are set here as well, so coming back from the browser also starts
		// the scan on resume.
		mDidUserExitToAmazonMusic = true;
		mUserExitToAmazonMusicTimestamp = System.currentTimeMillis();
		Intent view = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(view);
	}
	
	private MediaItem getBundledTrackByTitle(String name)
	{
		// A null or empty name never matches; items with a null title are skipped, and the first
		// case-insensitive match in list order wins.
		if(null == name || 0 == name.length())
		{
			return null;
		}
		
        for (MediaItem item : mSelectedBundledTracks)
        {
			String title = item.getTitle();
			if(null != title)
			{
				if(title.equalsIgnoreCase(name))
				{
					return item;
				}
			}
		}
		
		return null;
	}
	
	private void handleFeaturedTracks()
	{
		// The result returns through the featuredtracks notification, which carries the chosen
		// item's global persistent ID.
		mActivity.startActivityForResult(getFeaturedTracksIntent(), StoryEditorActivity.FEATURED_TRACKS_ACTIVITY_RESULT);
	}
	
	private void handleFeaturedTracksResult(String globalPersistentId)
	{
		 //Need to lookup the media item by the global persistent ID.
		MediaLibrary library = MediaLibrary.getInstance();
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);
        
        // One predicate on the global persistent ID; results are sorted and the first is taken as
        // the match.
        predicate.setSorted(true);
        predicate.addPredicate(new MediaPropertyPredicate(globalPersistentId,
                                                          MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID,
                                                          0));
        
        List results = library.queryEntities(predicate);
        
        // No item in the media library for that ID ends the flow as a cancel.
        if(results.isEmpty())
        {
        	cancel();
        	return;
        }
        
        MediaItem selectedFeaturedTrackItem = (MediaItem)results.get(0);
        //Prefer a bundled track with the same title.
        MediaItem bundledTrackItem = getBundledTrackByTitle(selectedFeaturedTrackItem.getTitle());
        
        if(null != bundledTrackItem)
        {
	        // A bundled item with a matching title is reported as bundled, with no download.
	        onBundledTrackSelected(bundledTrackItem);	
        }
        else if(null != selectedFeaturedTrackItem && null != mListener)
		{
	        if(selectedFeaturedTrackItem instanceof VirtualMediaItem)
	        {
	        	VirtualMediaItem vmi = (VirtualMediaItem)selectedFeaturedTrackItem;
	        	// The primary device's key decides whether the virtual item already has an
	        	// instance there.
	        	Device dev = DeviceManager.getInstance().findPrimaryDevice();
	        	
                // A virtual item is reported directly when it has an instance on the primary device.
                // Otherwise it is downloaded first.
                if(null != vmi.ofDeviceId( dev.getKey() ))
                {
                	onFeaturedTrackSelected(selectedFeaturedTrackItem);
                }
                else
                {
                	doDownloadFeaturedTrack(selectedFeaturedTrackItem);
                }
	        }
	        else
	        {
	        	doDownloadFeaturedTrack(selectedFeaturedTrackItem);
	        }
	     }
	}
	
	private void onBundledTrackSelected(MediaItem item)
	{
		onOptionSelectedListener listener = mListener;
		if(null != listener)
		{
			listener.onBundledTrackSelected(item);
		}
        cleanup();
	}
	
	private void doDownloadFeaturedTrack(MediaItem item)
	{
		// The download targets the primary device, and the dialog is kept in a field until cleanup
		// drops it.
		Device dev = DeviceManager.getInstance().findPrimaryDevice();
		mFeaturedTrackDownloadDialog = new MediaItemDownloadViewController();
		mFeaturedTrackDownloadDialog.setItem(item);
		mFeaturedTrackDownloadDialog.setDevice(dev);
		mFeaturedTrackDownloadDialog.setTitleResId(R.string.real_times_featured_track_download_dialog_title);
		
		mFeaturedTrackDownloadDialog.showModal(new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController,
		               										int exitResultCode)
			{
				if (exitResultCode == ViewController.RESULT_OK)
				{
					MediaItemDownloadViewController vc = (MediaItemDownloadViewController)viewController;
					// Only the first finished item is used; a null in that slot is handled as a
					// failure and cancels.
					List items = vc.getFinishedItems();
					MediaItem actualItem = (MediaItem)items.get(0);
					
					if(null != actualItem)
					{
						onFeaturedTrackSelected(actualItem);
					}
					else
					{
						cancel();
					}
				}
				else
				{
					//The user canceled the download.
					onFeaturedTrackDownloadCanceled();
					cancel();
				}
			}
		});
	}
	
	private void onUserDidSelectMusicTrackViaMusicPicker(Uri mediaUri)
	{
		// Resolves the picked URI to a media item asynchronously; a null item means the track is
		// not in the media library.
		MediaScanner.getInstance().requestMediaItemForUri(mediaUri, new MediaScanner.UriMediaItemListener()
		{
			@Override
            public void mediaScannerDidCompleteMediaItemForUriRequest(MediaScanner scanner, Uri assetUri, MediaItem item)
			{
				Activity activity = mActivity;
				if(null == activity)
				{
					//Controller was already cleaned up.
					return;
				}
								
				// The follow-up shows dialogs and calls the listener, so it is posted to the
				// activity's UI thread.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(null == item)
						{
							showNoTrackFromMusicPickerInMediaLibraryError();
						}
						else if(hasSelectedLocalMusicTrackMinLength(item.getAssetUrl()))
						{
							onLocalTrackSelected(item);
						}
						else
						{
							showNoMinLengthError();
						}
					}
				});
			}
		});
	}
	
	private void onFeaturedTrackSelected(MediaItem item)
	{
		onOptionSelectedListener listener = mListener;
		if(null != listener)
		{
			listener.onFeaturedTrackSelected(item);
		}
		cleanup();
	}
	
	private void onFeaturedTrackDownloadCanceled()
	{
		onOptionSelectedListener listener = mListener;
		if(null != listener)
		{
			listener.onFeaturedTrackDownloadCanceled();
		}
		cleanup();
	}
	
	private void onLocalTrackSelected(MediaItem item)
	{
		onOptionSelectedListener listener = mListener;
		if(null != listener)
		{
			listener.onLocalTrackSelected(item);
		}
		cleanup();
	}
	
	private void onAmazonTrackSelected(List<MediaItem> items)
	{
		onOptionSelectedListener listener = mListener;
		if(null != listener)
		{
			listener.onAmazonTrackSelected(items);
		}
		
		cleanup();
	}
	
	private void onVideoTrackSelected(MediaItem item)
	{
		onOptionSelectedListener listener = mListener;
		if(null != listener)
		{
			listener.onVideoTrackSelected(item);
		}
		cleanup();
	}

	private void onUserDidExitAmazonMusic()
	{
		//Scan for items added since the user left for Amazon Music.
		MediaScanner.getInstance().requestMediaItemsForScanTypes(4,
			 												   mUserExitToAmazonMusicTimestamp,
															   QUERY_LIMIT_FOR_AMAZON_PURCHASED_ITEMS,
															   new MediaScanner.MediaItemsForScanTypesListener()
		{
			@Override
            public void mediaScannerDidCompleteMediaItemsForScanTypesRequest(int scanTypes,
                                                                             long timestamp,
                                                                             int limit,
                                                                             int options)
			{
				ApplicationHolder.getInstance().runOnActivity(new Runnable()
				{
					@Override
					public void run()
					{
						onAmazonTrackSelected(new ArrayList<MediaItem>());
					}
				});
			}
		});
	}
	
	private void showNoTrackFromMusicPickerInMediaLibraryError()
	{
		Resources r      = mActivity.getResources();
		String    title  = r.getString(R.string.realtimes_no_picked_track_in_medialibrary_title);
		String    msg    = r.getString(R.string.realtimes_no_picked_track_in_medialibrary_message);
		String    accept = r.getString(R.string.realtimes_no_picked_track_in_medialibrary_reselect);
		String    cancel = r.getString(R.string.dialog_button_cancel);	
		
		// Offers to reopen the picker: result code 1 takes the reselect path, and any other code
		// cancels.
		AlertViewController.show(title, msg, accept, cancel, new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController,
		               										int exitResultCode)
			{
				if (1 == exitResultCode)
			    {
					Intent audioPick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					// Reuses the same request code, so the result again arrives as a picker
					// notification while the observers are still registered.
					mActivity.startActivityForResult(audioPick, MUSIC_PICKER_REQUEST_CODE);
			    }
				else
				{
					cancel();
				}
			}
		});
	}
	
	private void showNoMinLengthError()
	{
		// Shared by the video and music paths; mIsVideoSelection picks which selector a retry
		// reopens.
		Resources r      = mActivity.getResources();
		String    title  = r.getString(R.string.realtimes_picked_track_no_min_length_title);
		String    msg    = r.getString(R.string.realtimes_picked_track_no_min_length_message);
		String    accept = r.getString(R.string.realtimes_no_picked_track_in_medialibrary_reselect);
		String    cancel = r.getString(R.string.dialog_button_cancel);	                                 
		
		AlertViewController.show(title, msg, accept, cancel, new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController,
		               										int exitResultCode)
			{
				if (1 == exitResultCode)
			    {
					// The flag is not reset here, so a later music retry in the same instance
					// would still take the video path.
					if(mIsVideoSelection)
					{
						handleAudioFromVideoTracksSource();
						return;
					}
					Intent audioPick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					// For music, same retry path as the missing-track error: the observers stay
					// registered for the new picker result.
					mActivity.startActivityForResult(audioPick, MUSIC_PICKER_REQUEST_CODE);
			    }
				else
				{
					cancel();
				}
			}
		});
	}
	
	private boolean hasSelectedLocalMusicTrackMinLength(URL url)
	{
		try
		{
			// Builds an AudioTrackSection over the URL with the fixed arguments shown and compares
			// the extracted duration: 2999 fails and 3000 passes.
			return AudioExtractor.getDuration(new AudioTrackSection(url,
                                                                0,
                                                                -1,
                                                                0,
                                                                -1,
                                                                AudioTrackSection.AudioEffect.None,
                                                                0),
                                                                mActivity) >= SELECTED_LOCAL_TRACK_MIN_LENGTH;
		}
		catch (Throwable t)
		{
			Logger.logError("RP-RealTimes", "Error determining local track length: " + t.getMessage());
			return false;
		}		
	}

	private Prompt getPromptForTracksSourceType()
	{
		Prompt prompt = new Prompt();
		
		prompt.setTitleResource(R.string.realtimes_add_tracks_dialog_title);
		
		// My Music is always offered; the other choices depend on the config, and their order on
		// screen follows the order they are added.
		prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_MY_MUSIC));
		
		if(ConfigManager.getConfig().supportsFeaturedTracks())
		{
	        // Featured tracks are offered only if the config allows them and the featured activity
	        // resolves on this device.
	        if(IMPUtil.isIntentResolvable(getFeaturedTracksIntent()))
	        {
		        prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS));
	        }
		}
		
		if(ConfigManager.getConfig().supportsAudioFromVideo(mRtg))
		{
			prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO));
		}

		if(ConfigManager.getConfig().supportsVoiceNarration())
		{
			prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION));
		}

		return prompt;
	}
	
	private Intent getFeaturedTracksIntent()
	{
		// Explicit intent to FeaturedTracksActivity, used both for the resolvability check in the
		// prompt and for the launch, so both use the same target.
		return new Intent(mActivity, FeaturedTracksActivity.class);
	}
	
	private Prompt.Choice promptChoiceForTracksSourceType(int sourceType)
	{
		// Each choice carries its source type as an Integer value, which showOptions reads back to
		// dispatch.
		Prompt.Choice choice = new Prompt.Choice(getTitleResIdForTracksSourceType(sourceType), false);

		choice.setValue(Integer.valueOf(sourceType));
		choice.setImageResource(getImageResIdForTracksSourceType(sourceType));
		
		return choice;
	}
	
	private int getTitleResIdForTracksSourceType(int sourceType)
	{
		switch (sourceType)
		{
			case TRACKS_SOURCE_TYPE_MY_MUSIC:
				return R.string.rt_tracks_source_my_music;
				
			case TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS:
				return R.string.rt_tracks_source_rt_featured_tracks;
				
			case TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO:
				return R.string.rt_tracks_source_audio_from_video;

			case TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION:
				return R.string.rt_tracks_source_record_voice_narration;

			case TRACKS_SOURCE_AMAZON_MUSIC:
				return R.string.rt_tracks_source_audio_from_amazon_music;

			default:
				// An unknown type throws InvalidParameterException, so a new source constant needs
				// a case here and in the image mapping.
				throw new InvalidParameterException("Invalid option: " + sourceType);
		}
	}
	
	private int getImageResIdForTracksSourceType(int sourceType)
	{
		switch (sourceType)
		{
			case TRACKS_SOURCE_TYPE_MY_MUSIC:
				return R.drawable.icn_add_music_mymusic;
				
			case TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS:
				return R.drawable.icn_add_music_featured;
				
			case TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO:
				return R.drawable.icn_add_music_fromvideo;

			case TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION:
				return R.drawable.icn_add_music_narration;

			case TRACKS_SOURCE_AMAZON_MUSIC:
				return R.drawable.icn_add_music_store;

			default:
				throw new InvalidParameterException("Invalid option: " + sourceType);
		}
	}

	@Override
	public void handleNotification(String notification, Object object, Object sender)
    {
		// Dispatches by notification name; the names must match the strings registered in the
		// constructor exactly.
		if(notification.equals("actvitiy.music_picker.did_finish"))
		{
	        // A null or non-Intent object means the picker was canceled or failed.
	        if(null == object || !(object instanceof Intent))
	        {
	        	//Canceled or failed.
	        	cancel();
	        }
	        else
	        {
		        Intent intent = (Intent)object;
		        // The picked track's content URI is taken from the result intent's data and passed
		        // on to the scanner unchanged.
		        Uri mediaUri = intent.getData();
				
				onUserDidSelectMusicTrackViaMusicPicker(mediaUri);
	        }
		}
		else if(notification.equals("app.resumed"))
		{
			if(mDidUserExitToAmazonMusic)
			{
				// Clears the flag before starting the scan, so another resume during the scan does
				// not start a second one.
				mDidUserExitToAmazonMusic = false;
				onUserDidExitAmazonMusic();
			}
		}
		else if(notification.equals("featuredtracks.activity.did_finish"))
		{
	        if(null == object || !(object instanceof Intent))
	        {
	        	//Canceled or failed.
	        	cancel();
	        }
	        else
	        {
				Intent intent = (Intent)object;
				// The featured activity returns the selected item's global persistent ID under
				// this extra; a missing extra is handled as a cancel.
				String globalPersistentId = intent.getStringExtra("FeaturedTracksActivity.media.item.gpid");
				if(null != globalPersistentId)
				{
					handleFeaturedTracksResult(globalPersistentId);
				}
				else
				{
					cancel();
				}
	        }
		}
	}
}

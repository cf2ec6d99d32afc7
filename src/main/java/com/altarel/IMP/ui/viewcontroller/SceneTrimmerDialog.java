/*
 * Presents a modal that plays a video segment's file on a TextureView and lets the user trim it
 * with a time range selector. setSegment must come before the surface is available, because
 * onSurfaceTextureAvailable reads the segment and its path to create and prepare a MediaPlayer. It
 * then loads the range into the selector and shows a muted preview frame. The selector and
 * playhead work in microseconds, while the player and the segment use milliseconds. Taps toggle
 * playback, with a Handler polling the position until the range stop. Dismissing with Done writes
 * the range into the segment held here, and every dismiss releases the player and surface.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageCallback;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.application.ActivityScanCoordinator;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.view.MediaTimeView;
import com.altarel.IMP.ui.view.TimeRangeSelectorView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import java.util.HashMap;

public final class SceneTrimmerDialog extends ViewController implements
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener,
			View.OnClickListener, TimeRangeSelectorView.TimeRangeSelectorDelegate
{
	/**
	 * Delay in milliseconds between playhead polls, about 16 per second.
	 */
	private static final int FRAME_INTERVAL = 60;

	private FixedAspectRatioLayout aspectRatioLayout;
	private TextureView videoView;
	private ImageView imageView;
	private ImageView playIconOverlay;
	private MediaTimeView durationText;
	private GestureDetector gestureDetector;
	private TimeRangeSelectorView rangeSelector;

	/**
	 * Created by startPositionUpdates and set back to null by stopPositionUpdates, so a non-null
	 * value means polling is active.
	 */
	private Handler handler;
	/**
	 * Becomes true only after the player has been prepared. It gates both the range refresh in
	 * setSegment and the write-back in saveTrimmedRange.
	 */
	private boolean surfaceReady;
	/**
	 * Records whether a handle drag interrupted playback, so onTimeRangeChangeEnded knows to
	 * restart it.
	 */
	private boolean resumeAfterDrag;
	/**
	 * Range in microseconds as of the last drag callback, compared against new values to tell
	 * which handle moved.
	 */
	private long rangeStart;
	private long rangeStop;
	private MediaPlayer mediaPlayer;
	private Surface videoSurface;
	/**
	 * Reschedules itself every FRAME_INTERVAL until the playhead reaches the range stop.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run()
		{
			// getCurrentPosition returns milliseconds; multiplying by 1000 gives microseconds to
			// match the selector.
			long position = mediaPlayer.getCurrentPosition() * 1000L;
			if (position >= rangeSelector.getTimeRangeStop())
			{
				// pausePlayback calls stopPositionUpdates, which ends this polling loop.
				pausePlayback(true);
			}
			else
			{
				rangeSelector.setCurrentTimeMark(position);
				handler.postDelayed(positionUpdater, FRAME_INTERVAL);
			}
		}
	};

	private String videoUrl;
	private VideoSegment segment;

	/**
	 * In-flight thumbnail loads keyed by the selector's key. An entry is removed when its load
	 * reports back or is cancelled.
	 */
	private HashMap<Object, ImageRequest> thumbnailRequests;
	private ImageOptions thumbnailOptions = new ImageOptions();

	public SceneTrimmerDialog()
	{
		// Thumbnails are decoded at sample size 2, are not retried, and are not kept in the memory
		// cache.
		thumbnailOptions.setSampleSize(2);
		thumbnailOptions.setRetryCount(0);
		thumbnailOptions.setUseMemory(false);
		thumbnailRequests = new HashMap<Object, ImageRequest>();
	}

	//
	// Media segment
	//

	public VideoSegment getSegment()
	{
		return segment;
	}

	/**
	 * Stores a new VideoSegment built from the argument and takes the file path from its asset
	 * URL. Trimming then edits that instance, which is what getSegment returns.
	 */
	public void setSegment(VideoSegment segment)
	{
		this.segment = new VideoSegment(segment);
		this.videoUrl = this.segment.getMediaItem().getAssetUrl().getPath();
		// Before the surface is ready, onSurfaceTextureAvailable performs this refresh instead.
		if (surfaceReady)
			updateRangeUi();
	}

	@Override
	public int getModalTheme()
	{
		return (isTablet() || isTv()) ? R.style.Theme_RPC_Dark_Dialog_Fullscreen : R.style.Theme_RPC_Dark_Dialog_Phone;
	}

	/**
	 * Converts the segment to microseconds and snaps ends within 100 ms of the video bounds.
	 * Example: a 30,000 ms video with segment start 50 ms and duration 29,900 ms gives start
	 * 50,000 µs, which snaps to 0, and stop 29,950,000 µs, which is within 100,000 of 30,000,000
	 * and snaps to it. The locals shadow the rangeStart and rangeStop fields.
	 */
	private void updateRangeUi()
	{
		long videoDuration = 0;
		long rangeStart = 0;
		long rangeStop = 0;

		if (segment != null)
		{
			videoDuration = mediaPlayer.getDuration() * 1000L;
			long segmentOriginalStart = segment.getSourceStartTime() * 1000;
			long segmentOriginalStop = segmentOriginalStart + (segment.getSourceDuration() * 1000);
			// Ordering keeps start ≤ stop. A negative source duration collapses the range to the
			// earlier point, e.g. start 5,000 ms and duration -1,000 ms give 4,000,000 to
			// 4,000,000 µs.
			rangeStart = Math.min(segmentOriginalStart, segmentOriginalStop);
			rangeStop = Math.max(segmentOriginalStop, rangeStart);

			// NOTE: For the sake of padding, we will treat a difference of less than 100ms as if there were no difference
			if (rangeStart < 100000 || rangeStart < 0)
				rangeStart = 0;
			if (Math.abs(videoDuration - rangeStop) < 100000 || rangeStop > videoDuration)
				rangeStop = videoDuration;
		}

		rangeSelector.setMaximumDuration(videoDuration);
		rangeSelector.setTimeRangeStart(rangeStart);
		rangeSelector.setTimeRangeStop(rangeStop);

		durationText.setVisibility(View.VISIBLE);
		durationText.setMaxTime(videoDuration);
		durationText.setCurrentTime(Math.max(rangeStop - rangeStart, 0L));
	}

	/**
	 * Converts microseconds back to milliseconds. Example: a range of 2,500,000 to 7,000,000 µs
	 * sets start 2500, and both durations to 4500. If the player never became ready, the segment
	 * is left unchanged.
	 */
	private void saveTrimmedRange()
	{
		if (segment != null && surfaceReady)
		{
			long segmentStart = rangeSelector.getTimeRangeStart();
			long segmentStop = rangeSelector.getTimeRangeStop();
			segment.setSourceStartTime(segmentStart / 1000);
			segment.setSourceDuration((segmentStop - segmentStart) / 1000);
			segment.setDuration((segmentStop - segmentStart) / 1000);
		}
	}

	//
	// View controller methods
	//

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate view from scene_trimmer_dialog.xml
		View view = inflater.inflate(R.layout.scene_trimmer_dialog, container, false);

		// header
		view.findViewById(R.id.back_button).setOnClickListener(this);
		((TextView)view.findViewById(R.id.title)).setText(R.string.ss_set_scene_start_end_time);
		Button doneButton = (Button)view.findViewById(com.altarel.RealTimesSDK.R.id.right_button);
		doneButton.setText(R.string.done);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setOnClickListener(this);

		aspectRatioLayout = (FixedAspectRatioLayout)view.findViewById(R.id.fixed_aspect_ratio_container);

		imageView = (ImageView)view.findViewById(R.id.image_view);
		// Both the image and the video route touches to the gesture detector, so a confirmed
		// single tap on either toggles playback.
		imageView.setOnTouchListener(touchListener);

		videoView = (TextureView)view.findViewById(R.id.video_view);
		videoView.setSurfaceTextureListener(this);
		videoView.setOnTouchListener(touchListener);

		playIconOverlay = (ImageView)view.findViewById(R.id.play_icon_overlay);
		durationText = (MediaTimeView)view.findViewById(R.id.scene_duration_text);
		gestureDetector = new GestureDetector(getActivity(), tapListener);

		rangeSelector = (TimeRangeSelectorView)view.findViewById(R.id.time_range_selector_view);
		rangeSelector.setDelegate(this);

		return view;
	}

	/**
	 * Suspends background activity while the trimmer is shown; willDismiss posts the matching
	 * resume notification.
	 */
	@Override
	protected void onVisible()
	{
		super.onVisible();
		ActivityScanCoordinator.getInstance().onEnterGallery();
		NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
	}

	/**
	 * Polling stops first so positionUpdater cannot touch the player after it is released below.
	 */
	@Override
	protected void willDismiss(int code)
	{
		stopPositionUpdates();

		// Only Done (RESULT_OK) writes the trimmed range back to the segment.
		if (code == RESULT_OK)
		{
			saveTrimmedRange();
		}

		NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
		ActivityScanCoordinator.getInstance().onExitGallery();

		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
		}

		if (videoSurface != null)
		{
			videoSurface.release();
			videoSurface = null;
		}
	}

	/**
	 * Only the back and Done buttons map to a code; -1 marks any other view, which is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		int code = -1;

		int id = view.getId();
		if (id == R.id.back_button)
		{
			code = RESULT_CANCEL;
		}
		else if (id == R.id.right_button)
		{
			code = RESULT_OK;
		}

		if (code != -1)
		{
			dismiss(code);
		}
	}

	/**
	 * The long division already truncates, so Math.round adds nothing and values round toward
	 * zero. Example: 2,379,999 µs becomes 23 tenths, or 2,300,000 µs.
	 */
	private long roundToTenthSecond(long time)
	{
		// converts from microseconds to 10ths of a second
		long time10ths = Math.round(time / 100000L);
		return time10ths * 100000L;
	}

	//
	// Video texture view listeners
	//

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		// update surface and aspect ratio
		Surface view = new Surface(surface);
		// A surface left over from an earlier texture is released before it is replaced.
		if (videoSurface != null)
			videoSurface.release();
		videoSurface = view;
		// The item's stored dimensions size the layout until the player reports the real video
		// size.
		updateAspectRatio(segment.getMediaItem().getVideoWidth(), segment.getMediaItem().getVideoHeight());

		// initialize and set-up the media player
		try
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setDataSource(videoUrl);
			mediaPlayer.setSurface(view);
			// prepare() is synchronous and blocks the calling thread until the file is ready.
			mediaPlayer.prepare();

			surfaceReady = true;

			updateRangeUi();
			showPreviewFrame();
		}
		catch (Exception cause)
		{
			// On failure surfaceReady stays false, so Done will not overwrite the segment.
			cause.printStackTrace();
		}
	}

	/**
	 * Returning true lets the TextureView release the SurfaceTexture; the Surface wrapper is
	 * released in willDismiss.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{

	}

	//
	// Media player listeners
	//

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		updateAspectRatio(width, height);
	}

	/**
	 * Ratio is height over width, for example 1080/1920 = 0.5625. Selector cells never go below
	 * 0.75, and a width of 0 gives a ratio of 1.
	 */
	private void updateAspectRatio(int videoWidth, int videoHeight)
	{
		float aspectRatio = 1.f;
		if (videoWidth > 0)
		{
			aspectRatio = videoHeight / (float)videoWidth;
		}

		aspectRatioLayout.setAspectRatioWidth(videoWidth);
		aspectRatioLayout.setAspectRatioHeight(videoHeight);
		rangeSelector.setCellAspectRatio(Math.max(aspectRatio, 0.75f));
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// pause and show the trimmer handles again
		pausePlayback(true);
	}

	/**
	 * Returning false makes MediaPlayer also call onCompletion, which pauses and shows the
	 * handles.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Logger.logError("RP-Application", "trimmer.onError(" + what + ", " + extra + ")");
		return false;
	}

	//
	// Range operations
	//

	private void showPreviewFrame()
	{
		// Plays muted, seeks to the range start in milliseconds (at least 60 ms), then pauses and
		// restores volume once the seek completes, so one frame is rendered silently. Example: a
		// start of 0 seeks to 60 ms.
		int seekTarget = (int)(rangeSelector.getTimeRangeStart() / 1000);

		mediaPlayer.setVolume(0, 0);
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp)
			{
				mediaPlayer.pause();
				mediaPlayer.setOnSeekCompleteListener(null);
				mediaPlayer.setVolume(1, 1);
			}
		});
		mediaPlayer.start();
		mediaPlayer.seekTo(Math.max(seekTarget, 60));
	}

	/**
	 * The Handler binds to the calling thread's looper. This is the UI thread here, since playback
	 * starts from imageView.post. The mark is set at once rather than after the first delay.
	 */
	private void startPositionUpdates()
	{
		handler = new Handler();
		rangeSelector.setCurrentTimeMark(mediaPlayer.getCurrentPosition() * 1000L);
		handler.postDelayed(positionUpdater, FRAME_INTERVAL);
	}

	/**
	 * Drops every pending poll and resets the mark to -1.
	 */
	private void stopPositionUpdates()
	{
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		rangeSelector.setCurrentTimeMark(-1);
	}

	/**
	 * When not playing, playback always restarts from the range start instead of resuming from
	 * where it paused.
	 */
	private void onVideoTapped()
	{
		if (isPlaying())
		{
			pausePlayback(true);
		}
		else
		{
			seekToRangeStart(true);
		}
	}

	/**
	 * The seek listener removes itself so later seeks, such as drag seeks, do not restart
	 * playback. The start itself is posted to the image view's thread before swapping the image
	 * for the video.
	 */
	private void seekToRangeStart(boolean shouldHideTrimmerHandles)
	{
		int seekTarget = (int)(rangeSelector.getTimeRangeStart() / 1000);

		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
		{
			@Override
			public void onSeekComplete(MediaPlayer mp)
			{
				mediaPlayer.setOnSeekCompleteListener(null);
				imageView.post(new Runnable()
				{
					@Override
					public void run()
					{
						imageView.setVisibility(View.INVISIBLE);
						videoView.setVisibility(View.VISIBLE);
						mediaPlayer.start();
						playIconOverlay.setVisibility(View.GONE);
						durationText.setVisibility(View.GONE);
						startPositionUpdates();
					}
				});
			}
		});
		mediaPlayer.seekTo(Math.max(seekTarget, 60));
		if (shouldHideTrimmerHandles)
		{
			rangeSelector.hideTrimmerHandles();
		}
	}

	/**
	 * Pausing a player that is not in a pausable state throws IllegalStateException, which is
	 * swallowed here so the overlay and polling are still reset.
	 */
	private void pausePlayback(boolean shouldShowTrimmerHandles)
	{
		try
		{
			mediaPlayer.pause();
		}
		catch (IllegalStateException cause)
		{
			// ignored when the player is not in a state that allows pausing
		}

		playIconOverlay.setVisibility(View.VISIBLE);
		durationText.setVisibility(View.VISIBLE);
		stopPositionUpdates();
		if (shouldShowTrimmerHandles)
		{
			rangeSelector.showTrimmerHandles();
		}
	}

	private boolean isPlaying()
	{
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	//
	// Time range selector delegate protocol
	//

	@Override
	public void onTimeRangeChangeStarted(TimeRangeSelectorView selectorView)
	{
		// check whether playback is running already, and if so, pause it
		resumeAfterDrag = isPlaying();
		if (resumeAfterDrag)
		{
			pausePlayback(false);
		}

		// save the current time range
		rangeStart = selectorView.getTimeRangeStart();
		rangeStop = selectorView.getTimeRangeStop();

		// The play icon stays hidden while dragging and is shown again in onTimeRangeChangeEnded.
		playIconOverlay.setVisibility(View.GONE);
	}

	@Override
	public void onTimeRangeChanged(TimeRangeSelectorView unused, long start, long stop)
	{
		// check which of the start and stop markers was moved
		boolean startMoved = rangeStart != start;
		boolean stopMoved = rangeStop != stop;
		// Seeks to start whenever start moved; seeks to stop only when stop alone moved or neither
		// did. Example: start goes from 2,000,000 to 2,400,000 µs with stop unchanged, so the seek
		// goes to 2,400,000 µs, which is 2400 ms.
		long seekTarget = (startMoved && !stopMoved) || (startMoved && stopMoved) ? start : stop;

		// update handles and video view
		rangeStart = start;
		rangeStop = stop;
		durationText.setCurrentTime(Math.max(stop - start, 0L));
		// Rounding limits drag seeks to 100 ms steps.
		int targetSeconds = (int)(roundToTenthSecond(seekTarget) / 1000);
		mediaPlayer.seekTo(targetSeconds);
	}

	@Override
	public void onTimeRangeChangeEnded(TimeRangeSelectorView unused)
	{
		playIconOverlay.setVisibility(View.VISIBLE);
		// A resumed drag restarts playback from the new range start, not from the old playhead.
		if (resumeAfterDrag)
		{
			resumeAfterDrag = false;
			seekToRangeStart(false);
		}
	}

	@Override
	public void onRangeBodyTapped(TimeRangeSelectorView unused)
	{
		onVideoTapped();
	}

	/**
	 * Stride 3 applies when zoomed in or when the video is shorter than 10,000,000 µs (10 s);
	 * otherwise stride 2 applies. The result is posted to the UI thread, and a failed load
	 * delivers a null bitmap.
	 */
	@Override
	public void onThumbnailLoadRequested(TimeRangeSelectorView selectorView, final Object key, long time, int width, int height)
	{
		time = roundToTenthSecond(time);

		URL thumbnailUrl;
		ImageManager imageManager = ImageManager.getInstance();
		// the thumbnail kind depends on the zoom factor and on the maximum duration
		int stride;
		if (selectorView.getZoomFactor() > 1f || selectorView.getMaximumDuration() < (10 * 1000 * 1000))
		{
			stride = 3;
		}
		else
		{
			stride = 2;
		}
		thumbnailUrl = imageManager.thumbnailUrl(videoUrl, time, stride);

		// The activity is captured now because the callback runs later and posts to its UI thread.
		final Activity activity = getActivity();
		ImageRequest request = imageManager.enqueue(thumbnailUrl, width, height, 2,
				thumbnailOptions, new ImageCallback()
				{
					@Override
					public void onResult(ImageRequest request, final DecodedImage image, Throwable error)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Bitmap bitmap = image != null ? image.getBitmap() : null;
								thumbnailRequests.remove(key);
								rangeSelector.onThumbnailLoaded(key, bitmap);
							}
						});
					}
				});
		thumbnailRequests.put(key, request);
	}

	@Override
	public void onThumbnailLoadCancelled(TimeRangeSelectorView unused, Object key)
	{
		ImageRequest request = thumbnailRequests.remove(key);
		if (request != null)
		{
			ImageManager.getInstance().cancel(request);
		}
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			// Always consumes the touch so the detector sees the full gesture.
			gestureDetector.onTouchEvent(event);
			return true;
		}
	};

	/**
	 * A confirmed single tap, not one half of a double tap, toggles playback.
	 */
	private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			onVideoTapped();
			return true;
		}
	};
}

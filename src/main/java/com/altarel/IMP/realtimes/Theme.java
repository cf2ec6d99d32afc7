/*
 * Holds the user's choices for one RealTimes story (title, description, audio track, target
 * duration, transitions, filter, random seed, preroll background) and turns a RealTimesGroup of
 * media items into a Composition. prepareInBackground runs a fixed chain on a new thread: progress
 * weights, scene selection (migrating an old blob, reusing the saved list or selecting anew),
 * audio resolution, blocking asset caching through AssetCacheManager, pruning of invalid scenes,
 * and composition building, then reports through the listeners. Progress callbacks from
 * VideoSelector, PhotoSequencer and AssetCacheManager come back through the three onProgress
 * overrides and are merged by updateProgress into one weighted value. Static GPID lists are loaded
 * lazily from ConfigManager and shared by every Theme until clearCachedLists. Non-transient fields
 * are the saved state, while transient fields hold per-preparation work state.
 */
package com.altarel.IMP.realtimes;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryCallback;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.curation.SceneEventCache;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.realtimes.sdksupport.AudioAssetTypeProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Theme contains any user-customizable settings that should affect RealTimes presentation creation.
 */
public class Theme implements AssetCacheManager.ProgressListener, PhotoSequencer.PhotoProgressListener,
        VideoSelector.VideoProgressListener, Serializable
{
	/**
	 * Serialized themes carry this id; the non-transient fields below make up the persisted state,
	 * and the transient ones start fresh after deserialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Read once when the class loads; buildBackgroundSegment writes it into mBackgroundColor
	 * whenever it has to fall back to a default background scene.
	 */
	public static final int defaultBackgroundColor = PlaceholderImages.getStoryPrerollBackgroundColor();

	public static final int defaultTitleColor = PlaceholderImages.getTitleOnDarkColor();

	/*
	 * Public enums
	 */
	public enum AudioAssetType
	{
		/**
		 * Source kinds of the story soundtrack; ASSET_TYPE_VIDEO means the track is taken from a
		 * video of the group, which makes obtainAudio clip it and getAudioSegmentList hand it to
		 * asset caching.
		 */
		ASSET_TYPE_MUSIC,
		ASSET_TYPE_FEATURED_TRACK,
		ASSET_TYPE_NARRATION,
		ASSET_TYPE_VIDEO,
        ASSET_TYPE_BUNDLED_TRACK,
        ASSET_TYPE_LOCAL_TRACK,
		;

		/**
		 * A null proxy and any proxy value not listed below both map to ASSET_TYPE_BUNDLED_TRACK,
		 * so the bundled type is reached only through the default branch.
		 */
		public static AudioAssetType fromProxy(AudioAssetTypeProxy proxy) {
			if (proxy == null) {
				return ASSET_TYPE_BUNDLED_TRACK;
			}
			switch (proxy.getValue()) {
				case ASSET_TYPE_FEATURED_TRACK:
					return ASSET_TYPE_FEATURED_TRACK;
				case ASSET_TYPE_LOCAL_TRACK:
					return ASSET_TYPE_LOCAL_TRACK;
				case ASSET_TYPE_MUSIC:
					return ASSET_TYPE_MUSIC;
				case ASSET_TYPE_NARRATION:
					return ASSET_TYPE_NARRATION;
				case ASSET_TYPE_VIDEO:
					return ASSET_TYPE_VIDEO;
				default:
					return ASSET_TYPE_BUNDLED_TRACK;
			}
		}

		/**
		 * Mirrors fromProxy case by case, so each of the six values survives a round trip through
		 * the proxy form unchanged.
		 */
		public AudioAssetTypeProxy toProxy() {
			switch (this) {
				case ASSET_TYPE_FEATURED_TRACK:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
				case ASSET_TYPE_LOCAL_TRACK:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
				case ASSET_TYPE_MUSIC:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_MUSIC);
				case ASSET_TYPE_NARRATION:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_NARRATION);
				case ASSET_TYPE_VIDEO:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_VIDEO);
				default:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
			}
		}
	}
	;
		

	public enum BackgroundType {
		ITEM,
		COLOR,
		DEFAULT,
	}


	/**
	 * Compare segment start dates
	 */
	private static final Comparator<Segment> segmentStartComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			return compareSegmentStarts((Segment) o1, (Segment) o2);
		}
	
		// Orders segments by getDateMillis, earliest first, using comparisons instead of
		// subtracting the longs, so far-apart millisecond values cannot overflow an int result;
		// equal dates give 0, and Collections.sort then keeps their input order.
		public int compareSegmentStarts(final Segment segment1, final Segment segment2)
		{
			final long time1 = segment1.getDateMillis();
			final long time2 = segment2.getDateMillis();
			if (time1 < time2)
			{
				return -1;
			}
			else if (time1 > time2)
			{
				return 1;
			}
			return 0;
		}
	};
	
	//! Compares two SceneSelection objects based on the segment start date.
	public static final Comparator<SceneSelection> sceneSelectionComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			return compareSceneSelections((SceneSelection) o1, (SceneSelection) o2);
		}
	
		// Sorting selections therefore means sorting by the capture date of their segments;
		// sortSceneSelections uses this for full selection and for even random seeds.
		public int compareSceneSelections(final SceneSelection ss1, final SceneSelection ss2)
		{
			return segmentStartComparator.compare(ss1.getSegment(), ss2.getSegment());
		}
	};


	/*
	 * Public Callback Interfaces
	 */
	public static interface ThemeProgressListener {

		/**
		 * progressSource is the stage id used by updateProgress (0 video analysis, 1 photo
		 * analysis, 2 asset caching, 3 done), while progress is the overall weighted value in
		 * 0..1, not the stage's own fraction.
		 */
		public void onProgress(Theme theme, int progressSource, float progress);
	}


	public static interface ThemeCompletionListener {
		/**
		 * Called on the preparation thread; on failure comp is null and errors is the exception,
		 * on success errors carries any asset-caching error while comp is still set. It is not
		 * called at all when ApplicationHolder reports the activity gone.
		 */
		public void onComplete(Theme theme, Composition comp, Throwable errors);
	}


	/**
	 * Lazily filled from ConfigManager by their getters and shared by all Theme instances;
	 * clearCachedLists sets them back to null so the next getter call re-reads the configuration.
	 */
	private static List<String> bundledAudioGpids;
	private static List<String> featuredAudioGpids;
	private static List<String> presetGpids;
	private static List<Integer> presetSeeds;

	/**
	 * Clear internal, cached config list
	 */
	public static void clearCachedLists() {
		presetGpids = null;
		presetSeeds = null;
		bundledAudioGpids = null;
		featuredAudioGpids = null;
	}

	/**
	 * Get configured list
	 * @return GPIDs
	 */
	public static List<String> getBundledAudioGpids() {
		if (bundledAudioGpids == null) {
			bundledAudioGpids = ConfigManager.getConfig().getBundledAudioGpids();
		}
		return bundledAudioGpids;
	}

	/**
	 * Chooses the first configured bundled GPID, so the bundled list must hold at least one entry.
	 * Only when the list has exactly one entry and it is the no-audio placeholder is the current
	 * narration item used instead, and its type becomes FEATURED_TRACK unless that too is
	 * no-audio. Example: list [X] with X no-audio and narration GPID N → audio N, FEATURED_TRACK;
	 * list [A, B] → audio A, BUNDLED_TRACK. setAudio also resets the audio start time to 0.
	 */
	public static void applyDefaultAudio(Theme theme) {
		List<String> bundledAudio = getBundledAudioGpids();
		String defaultAudio = bundledAudio.get(0);
		AudioAssetType type = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
		if (bundledAudio.size() == 1) {
			if (RealTimesMediaItems.isNoAudio(defaultAudio)) {
				MediaItem narrationItem = RealTimesMediaItems.getCurrentNarrationItem();
				defaultAudio = narrationItem.getGlobalPersistentID();
			}
			if (RealTimesMediaItems.isNoAudio(defaultAudio)) {
				// Still no audio after the narration lookup, so the placeholder keeps the bundled
				// type.
				type = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
			}
			else {
				type = AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
			}
		}
		theme.setAudio(defaultAudio, type);
	}

	public static List<String> getFeaturedAudioGpids() {
		if (featuredAudioGpids == null) {
			featuredAudioGpids = ConfigManager.getConfig().getFeaturedAudioGpids();
		}
		return featuredAudioGpids;
	}

	/**
	 * Titles of the featured tracks, in the order of getFeaturedAudioGpids: the base name of each
	 * track's file ("p" parameter of its asset URL).
	 */
	public static List<String> getFeaturedTrackNames() {
		// Strips the last extension and turns underscores into spaces, e.g. a p parameter
		// "Summer_Breeze.m4a" gives "Summer Breeze"; a GPID without that parameter is used whole
		// as its name.
		List<String> names = new ArrayList<String>();
		for (String gpid : getFeaturedAudioGpids()) {
			String file = new URL(gpid).getQueryParam("p");
			names.add(file != null ? file.replaceFirst("\\.[^.]*$", "").replace('_', ' ') : gpid);
		}
		return names;
	}

	/** The featured tracks carry no artist. */
	public static List<String> getFeaturedTrackArtists() {
		// Same length as getFeaturedAudioGpids, so index i lines up with the name at index i of
		// getFeaturedTrackNames.
		return new ArrayList<String>(Collections.nCopies(getFeaturedAudioGpids().size(), ""));
	}

	/** The featured tracks share the note icon as artwork. */
	public static List<Integer> getFeaturedTrackArtworkIds() {
		// One entry per featured GPID, keeping the same index alignment as the names and artists
		// lists.
		return new ArrayList<Integer>(Collections.nCopies(getFeaturedAudioGpids().size(), com.altarel.RealTimesSDK.R.drawable.icn_note));
	}

	/**
	 * Get configured list
	 * @return GPIDs
	 */
	public static List<String> getPresetGpids() {
		if (presetGpids == null) {
			presetGpids = ConfigManager.getConfig().getPresetGpids();
		}
		return presetGpids;
	}

	public static List<Integer> getPresetSeeds() {
		if (presetSeeds == null) {
			presetSeeds = ConfigManager.getConfig().getPresetSeeds();
		}
		return presetSeeds;
	}

	/**
	 * Obtain default target duration from centralized config.
	 * @return default target duration
	 */
	public static long getDefaultTargetDuration() {
		// Read from the configuration on each call, not cached; each new Theme takes its initial
		// mTargetDuration from here.
		return ConfigManager.getConfig().getDefaultTargetDuration();
	}

	public static long getMinTargetDuration() {
		// 45000 ms, i.e. 45 s, in the same millisecond units as mTargetDuration.
		return 45000;
	}

	/**
	 * Create (current client) Theme from shared library proxy form
	 * @param proxy shared (cross-platform) {@link ThemeProxy}
	 * @return new {@link Theme}
	 */
	public static Theme createFromProxy(final ThemeProxy proxy) {
		// new Theme() first applies default audio and the configured postroll flag, then proxy
		// values overwrite them. Audio type, audio GPID and the two transition and filter types
		// are copied only when non-null, so a null there keeps the default, while the other fields
		// are copied as they are. A null proxy yields a plain default theme.
		Theme theme = new Theme();
		if (proxy != null) {
			theme.mPresentationTitle = proxy.getPresentationTitle();
			theme.mPresentationDescription = proxy.getPresentationDescription();
			if (proxy.getAudioAssetType() != null) {
				theme.mAudioAssetType = AudioAssetType.fromProxy(proxy.getAudioAssetType());
			}
			if (proxy.getAudioGpid() != null) {
				theme.mAudioGpid = proxy.getAudioGpid();
			}
			theme.mVoiceNarrationGpid = proxy.getVoiceNarrationGpid();
			theme.mAudioFromVideoGpid = proxy.getAudioFromVideoGpid();
			theme.mOneTimePurchasedFeaturedAudioGPIDs = proxy.getOneTimePurchasedFeaturedAudioGpids();
			theme.mTargetDuration = proxy.getTargetDuration();
			if (proxy.getTransitionType() != null) {
				theme.mTransitionType = RealTimesTransition.fromProxy(proxy.getTransitionType());
			}
			if (proxy.getFilterType() != null) {
				theme.mFilterType = RealTimesFilter.fromProxy(proxy.getFilterType());
			}
			theme.mRandomSeed = proxy.getRandomSeed();
			theme.mIsTrackChangedOnRemix = proxy.isTrackChangedOnRemix();
			theme.mIsSceneOrderShuffledOnRemix = proxy.isSceneOrderShuffledOnRemix();
			theme.mHasWatermark = proxy.hasWatermark();
			if (proxy.getRealTransitionType() != null) {
				theme.mRealTransitionType = RealTimesTransition.fromProxy(proxy.getRealTransitionType());
			}
			theme.mAudioStartTime = proxy.getAudioStartTime();
			theme.mBackgroundItemGPID = proxy.getPrerollBackgroundItemGpid();
			theme.mBackgroundItemStartTime = proxy.getPrerollBackgroundItemStartTime();
			theme.mBackgroundColor = proxy.getPrerollBackgroundColor();
		}
		return theme;
	}

	private String mPresentationTitle = "";
	private String mPresentationDescription = "";
	/**
	 * Durations in ms; a zero preroll or postroll duration makes getEffectivePrerollDuration and
	 * getEffectivePostrollDuration use 3500 and 4000 ms, and a zero minimum scene duration turns
	 * off the equal-length trim.
	 */
	private long mMinSceneDuration = 0;
	private long mPrerollDuration = 0;
	private long mPostrollDuration = 0;
	/**
	 * Source start time of the postroll video inside the configured placeholder clip.
	 */
	private long mPostrollStartTime = 0;
	private boolean mIncludePreroll = true;
	private boolean mIncludePostroll = true;
	/**
	 * Together with a non-zero target duration and minimum scene duration, this makes
	 * makeComposition give every scene the same length and drop scenes that would get too short.
	 */
	private boolean mTrimStoryToEqualScenesLength = false;
	private BackgroundType mBackgroundType = BackgroundType.DEFAULT;
	private String mBackgroundItemGPID = null;
	private long mBackgroundItemStartTime = 0;
	private int mBackgroundColor = 0;
	private int mPreRollTitleTextColor = 0;

	/*
	 * Fields that do not need to be serialized
	 */
	private transient boolean mIsPrepared;
	private transient boolean mCancelled;
	/**
	 * Built by makeComposition and handed to the completion listener; it is replaced on every
	 * successful preparation.
	 */
	private transient Composition mComposition;
	/**
	 * -1 until a composition exists; afterwards the composition's longest track length. The copy
	 * constructor is the one place that carries this transient value over.
	 */
	private transient long mCompositionDuration = -1;

	/**
	 * When true, initializeWeights skips the caching estimate, buildBackgroundSegment returns a
	 * blank photo segment instead of rendering a title card, and AssetCacheManager.prepareAssets
	 * receives the flag.
	 */
	public void setGenerateDummyComposition(boolean generateDummyComposition)
	{
		this.mGenerateDummyComposition = generateDummyComposition;
	}

	private boolean mGenerateDummyComposition = false;
	/**
	 * User-created segments kept by savePendingSegmentsAndClear when the group changed;
	 * takePendingSegments hands them to the next auto selection exactly once and then nulls this
	 * field.
	 */
	private transient List<Segment> mPendingSegments;

	//! These fields are used for tracking the preparation progress:
	private transient int mCompletionCount = 0;
	private transient ThemeProgressListener mProgressListener;
	private transient AudioSegment mAudioSegment;
	/**
	 * Beyond the three modes, the value also drives variety: seeds above 3 shuffle candidates, odd
	 * seeds shuffle the scene list, seed % 4 picks the transition variant, and advanceRandomSeed
	 * moves even seeds to 2 and odd ones to 3.
	 */
	private long mRandomSeed = 2;  // 0 = manual selection, 1 = full selection, 2 and above = automatic selection.
	/**
	 * Milliseconds; values of 0 or below mean no limit during selection, and 0 also disables
	 * trimming and makes computeSceneDuration return 0.
	 */
	private long mTargetDuration = getDefaultTargetDuration();
	/**
	 * Chooses CUT or BLEND instructions in buildSegmentInstructions, while mRealTransitionType is
	 * what makeComposition passes to Composition.addTransition.
	 */
	private RealTimesTransition mTransitionType = RealTimesTransition.BLEND;
	private RealTimesTransition mRealTransitionType = RealTimesTransition.BLEND;
	private RealTimesFilter mFilterType = RealTimesFilter.ORIGINAL;

	private boolean mIsTrackChangedOnRemix = true;
	private boolean mIsSceneOrderShuffledOnRemix = false;
	private boolean mHasWatermark = true;

	private transient boolean mPreviewMode = false;

	/* Warning: VERY minimal validity-checking on audio parameters:
	 * - the value of mAudioStartTime is arbitrary
	 * - the GPIDs provided by mAudioGpid/mAudioFromVideoGpid/etc. may not
	 *   exist as MediaItems, or may not be registered in the media library.
	 */
	private int mAudioStartTime;
	/**
	 * mAudioGpid with scheme "ext" names a video among the group's items; any other scheme is
	 * resolved through RealTimesMediaItems together with mAudioAssetType.
	 */
	private AudioAssetType mAudioAssetType;
	private String mAudioGpid;
	private String mVoiceNarrationGpid;
	private String mAudioFromVideoGpid;

	/**
	 * Carried to and from ThemeProxy and copied into a new list by the copy constructor, so edits
	 * to a copy do not reach the original.
	 */
	private List<String> mOneTimePurchasedFeaturedAudioGPIDs;

	/** Scenes of the story and whether each one is selected; may be null. **/
	private List<SceneSelection> mSceneSelectionList;
	/**
	 * Segments whose media items the library query could not find; getVisibleSceneSelections hides
	 * them, and reuseSceneSelections empties the set at the start of each reuse.
	 */
	private transient HashSet<Segment> mFailedSegments;
	/**
	 * Error reported by asset caching, kept until notifyCompletion passes it on;
	 * prepareInBackground clears it in its finally block, whichever way the run ends.
	 */
	private Throwable mAcmThrowable;
	/**
	 * Progress state for updateProgress: the last fire time used for the 100 ms throttle, the last
	 * reported value, and the three stage weights set by initializeWeights, which add up to 1.
	 */
	private long mLastProgressUpdateTime;
	private float mCurrentProgress;
	private float mCachingProgresssWeight;
	private float mPhotoAnalysisProgressWeight;
	private float mVideoAnalysisProgressWeight;
	/**
	 * Per-scene length chosen by trimSegmentsToEqualLength and applied to every kept segment.
	 */
	private long mTargetSceneDuration;


	/**
	 * Serializable Constructor
	 */
	public Theme()
	{
		// Every new Theme starts with a valid audio choice, so getBundledAudioGpids must return a
		// non-empty list from the configuration.
		applyDefaultAudio(this);

		// Get initial default state for includePostroll config-dependent value
		setIncludePostroll(ConfigManager.getConfig().isPostrollIncluded());
	}

	/**
	 * Copy constructor; transient state other than the composition duration is not copied
	 * @param theme theme to copy from, may be null
	 */
	public Theme(Theme theme)
	{
		// apply the defaults first
		this();

		// With a null source the new theme keeps all defaults; fields not listed, such as the
		// preroll and postroll durations, background type and trim flag, also stay at their
		// constructor defaults.
		if (theme != null)
		{
			this.mPresentationTitle = theme.mPresentationTitle;
			this.mPresentationDescription = theme.mPresentationDescription;
			this.mAudioStartTime = theme.mAudioStartTime;
			this.mAudioAssetType = theme.mAudioAssetType;
			this.mAudioGpid = theme.mAudioGpid;
			this.mVoiceNarrationGpid = theme.mVoiceNarrationGpid;
			this.mAudioFromVideoGpid = theme.mAudioFromVideoGpid;
			if (theme.mOneTimePurchasedFeaturedAudioGPIDs != null)
			{
				// A new list, so changes to one theme's purchased GPIDs do not show in the other.
				this.mOneTimePurchasedFeaturedAudioGPIDs = new ArrayList<String>(theme.mOneTimePurchasedFeaturedAudioGPIDs);
			}
			else
			{
				this.mOneTimePurchasedFeaturedAudioGPIDs = null;
			}
			this.mBackgroundColor = theme.mBackgroundColor;
			this.mBackgroundItemGPID = theme.mBackgroundItemGPID;
			this.mBackgroundItemStartTime = theme.mBackgroundItemStartTime;
			this.mTargetDuration = theme.mTargetDuration;
			this.mCompositionDuration = theme.mCompositionDuration;
			this.mTransitionType = theme.mTransitionType;
			this.mFilterType = theme.mFilterType;
			this.mRandomSeed = theme.mRandomSeed;
			this.mIsTrackChangedOnRemix = theme.mIsTrackChangedOnRemix;
			this.mIsSceneOrderShuffledOnRemix = theme.mIsSceneOrderShuffledOnRemix;
			this.mHasWatermark = theme.mHasWatermark;
			this.mRealTransitionType = theme.mRealTransitionType;

			// Deep-copy scene selection
			if (theme.getSceneSelectionList() != null) {
				// Each SceneSelection is copied through its copy constructor, so selecting or
				// deselecting scenes in the copy leaves the source untouched; a null source list
				// leaves this one null.
				mSceneSelectionList = new ArrayList<>();
				for (SceneSelection sceneSelection : theme.getSceneSelectionList()) {
					mSceneSelectionList.add(new SceneSelection(sceneSelection));
				}
			}

			// Doesn't set:
			// mIsPrepared
			// mCancelled
			// mGenerateDummyComposition
			// mComposition
			// mPendingSegments
			// mCompletionCount
			// mProgressListener
			// mAudioSegment
			// mPreviewMode
			// mFailedSegments
		}
	}

	/**
	 * Check whether another theme has a difference in a save-worthy field
	 * @param theme {@link Theme} to compare with
	 * @return true if all compared fields match, false if there's a difference.
	 */
	public boolean isEquivalentTo(Theme theme) {
        // Compares the fields that matter for saving; the purchased GPID list, background type and
        // transient state are not compared. Because isSameSelectionList returns false when either
        // list is null, two themes without scene selections never count as equivalent. The
        // argument must be non-null.
        return equalsNullSafe(mPresentationTitle, theme.mPresentationTitle)
                && equalsNullSafe(mPresentationDescription, theme.mPresentationDescription)
                && equalsNullSafe(mAudioAssetType, theme.mAudioAssetType)
		        && equalsNullSafe(mAudioGpid, theme.mAudioGpid)
    		    && equalsNullSafe(mVoiceNarrationGpid, theme.mVoiceNarrationGpid)
    		    && equalsNullSafe(mAudioFromVideoGpid, theme.mAudioFromVideoGpid)
    		    && (mTargetDuration == theme.mTargetDuration)
    		    && equalsNullSafe(mTransitionType, theme.mTransitionType)
                && equalsNullSafe(mFilterType, theme.mFilterType)
                && (mRandomSeed == theme.mRandomSeed)
                && (mAudioStartTime == theme.mAudioStartTime)
                && (mIsTrackChangedOnRemix == theme.mIsTrackChangedOnRemix)
                && (mIsSceneOrderShuffledOnRemix == theme.mIsSceneOrderShuffledOnRemix)
                && equalsNullSafe(mRealTransitionType, theme.mRealTransitionType)
                && (mHasWatermark == theme.mHasWatermark)
                && isSameSelectionList(theme.getSceneSelectionList())
                && (mBackgroundColor == theme.mBackgroundColor)
                && (mBackgroundItemStartTime == theme.mBackgroundItemStartTime)
                && equalsNullSafe(mBackgroundItemGPID, theme.mBackgroundItemGPID);
	}

	/**
	 * Two nulls are equal, null against non-null is not, otherwise the first object's equals
	 * decides.
	 */
	private boolean equalsNullSafe(Object o1, Object o2) {
		boolean equal = false;
		if (o1 == null)
			equal = (o2 == null);
		else
			equal = o1.equals(o2);
		return equal;
	}

	/**
	 * Convert to shared library proxy version
	 * @return New {@link ThemeProxy}
	 */
	public ThemeProxy toProxy()
	{
		// The audio type, both transition types and the filter type must be non-null, since their
		// own toProxy is called here.
		return new ThemeProxy(mPresentationTitle, mPresentationDescription, mAudioAssetType.toProxy(),
				mAudioGpid, mVoiceNarrationGpid, mAudioFromVideoGpid, mOneTimePurchasedFeaturedAudioGPIDs,
				mTargetDuration, mTransitionType.toProxy(), mFilterType.toProxy(), mRandomSeed,
				mIsTrackChangedOnRemix, mIsSceneOrderShuffledOnRemix, mHasWatermark,
				mRealTransitionType.toProxy(),
				mAudioStartTime,
				mBackgroundItemGPID,
				mBackgroundItemStartTime,
				mBackgroundColor);
	}

	/**
	 * The comparison must run before the GPID is cleared: if the narration is the current
	 * soundtrack, the theme first reverts to the default audio, and only then forgets the
	 * narration.
	 */
	public void clearVoiceNarration() {
		if (equalsNullSafe(mVoiceNarrationGpid, mAudioGpid))
			applyDefaultAudio(this);
		mVoiceNarrationGpid = null;
	}

	/**
	 * Adds the video-analysis estimate to the caching estimate from AssetCacheManager. An "ext"
	 * audio GPID is looked up among the given videos, with the last match winning since the loop
	 * does not stop; other GPIDs are resolved from the library. Only ASSET_TYPE_VIDEO builds an
	 * audio segment, clipped to the target: a 90 s video gives 90000 ms, and with a 60000 ms
	 * target the segment lasts 60000 ms.
	 */
	public long estimatePreparationDuration(List<MediaItem> mediaItems, int storyKind) {
		long videoAnalysisDuration = estimateVideoAnalysisTime(mediaItems);
		MediaItem audioFromVideo = null;
		if (new URL(mAudioGpid).getScheme().equals("ext")) {
			for(MediaItem item : mediaItems) {
				if(item.isVideo() && item.getGlobalPersistentID().equals(mAudioGpid)) {
					audioFromVideo = item;
				}
			}
		}
		else {
			audioFromVideo = RealTimesMediaItems.resolveMediaItem(mAudioGpid, mAudioAssetType);
		}
		AudioSegment selectedAudioSegment = null;
		if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
			long audioDuration = 1000 * (long) audioFromVideo.getPlaybackDuration();
			long targetAudioDuration = audioDuration;
			if ((mTargetDuration > 0) && (audioDuration > mTargetDuration)) {
				targetAudioDuration = mTargetDuration;
			}
			selectedAudioSegment = new AudioSegment(audioFromVideo, mAudioStartTime, targetAudioDuration, targetAudioDuration);
		}
		long cacheDuration = AssetCacheManager.getInstance().estimateBytes(mediaItems, selectedAudioSegment, mTargetDuration, (long) 2210 * 2, 5000, 5000, getTranscodeProfile());
		return videoAnalysisDuration + cacheDuration;
	}

	/**
	 * Each step relies on state left by the one before: the weights must exist before selection
	 * reports progress, caching needs the selections and mAudioSegment, and the composition needs
	 * the cached scenes. Between steps the thread stops silently, with no listener call, once the
	 * activity is gone. Any exception skips the remaining steps and is reported through
	 * notifyFailure.
	 */
	public void prepareInBackground(final RealTimesGroup group, final ThemeProgressListener progressListener, final ThemeCompletionListener completionListener, final Activity activity) {
		Thread prepThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ApplicationHolder appHolder = ApplicationHolder.getInstance();
				try {
					if (appHolder.isActivityGone()) 
						return;
					initializeWeights(group, progressListener);
					if (appHolder.isActivityGone()) 
						return;
					obtainSceneSelection(group);
					if (appHolder.isActivityGone()) 
						return;
					obtainAudio(group);
					if (appHolder.isActivityGone()) 
						return;
					runAcmPreparation();
					if (appHolder.isActivityGone()) 
						return;
					deselectExcessScenes();
					if (appHolder.isActivityGone()) 
						return;
					makeComposition(activity);
					if (appHolder.isActivityGone()) 
						return;
					reportFinalProgress();
					if (appHolder.isActivityGone()) 
						return;
					notifyCompletion(completionListener);
				}
				catch (Exception e) {
					if (appHolder.isActivityGone()) 
						return;
					notifyFailure(completionListener, e);
				}
				finally {
					clearAcmThrowable();
				}
			}
		});
		// Throwables that escape the run body, such as Errors, go to the shared default handler
		// instead of ending the thread unnoticed.
		prepThread.setUncaughtExceptionHandler(IMPUtil.defaultExceptionHandler);
		prepThread.start();	
	}

	private void clearAcmThrowable() {
		mAcmThrowable = null;
	}


	/**
	 * Splits the expected work into shares of one. Example: video 2, photo 8 and cache 10 give a
	 * total of 20, so caching 0.5, video 0.1 and photo 0.4, the photo weight always being the
	 * remainder. With a total of 0 it uses 0.33 and 0.33, leaving 0.34 for photos. Resetting the
	 * last update time makes the next progress call fire at once, and mIsPrepared starts true
	 * until a missing item clears it.
	 */
	private void initializeWeights(RealTimesGroup group, ThemeProgressListener progressListener) {
		long t0 = System.currentTimeMillis();
		mProgressListener = progressListener;
		ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
		ArrayList<MediaItem> photos = new ArrayList<MediaItem>();
		splitByMediaType(group.getItems(), videos, photos);
		long videoAnalysisDuration = estimateVideoAnalysisTime(videos); 
		long photoAnalysisDuration = estimatePhotoAnalysisTime(photos);
		long cacheDuration = 0;
		if (!mGenerateDummyComposition) {
			cacheDuration = AssetCacheManager.getInstance().estimateBytes(group.getItems(), null, mTargetDuration, (long) 2210 * 2, 5000, 5000, getTranscodeProfile());
		}
		Logger.logDebug("RP-RealTimes", "Caching Time Estimation =" + cacheDuration + " TargetDuration=" + mTargetDuration + " SceneDuration=" + 5000);
		double total = videoAnalysisDuration + photoAnalysisDuration + cacheDuration;
		final double defaultCachingWeight = 0.33; 
		final double defaultVideoAnalysisWeight = 0.33;
		double cachingWeight = defaultCachingWeight;
		if (total > 0) {
			cachingWeight = cacheDuration / total;
		}
		double videoAnalysisWeight = defaultVideoAnalysisWeight;
		if (total > 0) {
			videoAnalysisWeight = videoAnalysisDuration / total;
		}
		double photoAnalysisWeight = 1.0 - cachingWeight - videoAnalysisWeight;
		mVideoAnalysisProgressWeight = (float) videoAnalysisWeight;
		mPhotoAnalysisProgressWeight = (float) photoAnalysisWeight;
		mCachingProgresssWeight = (float) cachingWeight;
		mLastProgressUpdateTime = 0;
		mIsPrepared = true;
		Logger.logDebug("RP-RealTimes", "Story preparation duration - init(): "
		+ (System.currentTimeMillis() - t0));
	}

	/**
	 * Obtain the scene selection list, converting or reusing an existing one where possible.
	 * @param group RealTimesGroup to select from
	 */
	private void obtainSceneSelection(RealTimesGroup group) {
		// The opening zero progress report fires at once because initializeWeights reset the
		// throttle. An old selection blob is discarded if a scene list already exists and
		// converted otherwise; then the existing list is reused when reuseSceneSelections allows.
		// Failing that, seed 1 runs full selection and every other seed, including manual seed 0
		// after its logged error, runs auto selection.
		final long t0 = System.currentTimeMillis();
		
		try {
			updateProgress(0, 0);
			if (hasOldContentSelectionBlob(group)) {
				if (hasSceneSelections()) {
					Logger.logError("RP-RealTimes", "Invalid state - both old content selection list and scene selection list exist");
					group.clearOldContentSelectionBlob();
				}
				else {
					convertOldContentSelection(group);
				}
			}


			if (hasSceneSelections() && reuseSceneSelections(group)) {
				Logger.logDebug("RP-RealTimes", "Reusing exising scene selection list");
				return;
			}


			if (isManualSelectionMode()) {
				Logger.logError("RP-RealTimes", "Invalid state - manual selection mode, no scene selection, no content selection");
			}
			if (isAutoSelectionMode()) {
				doFullSelection(group);
			}
			else {
				doAutoSelection(group);
			}
		}
		finally {
			final long t1 = System.currentTimeMillis();
			Logger.logDebug("RP-RealTimes", "Story preparation duration - obtainSceneSelection(): " + (t1 - t0));
		}
	}


	/**
	 * An "ext" GPID takes the first group video with that GPID; otherwise the item is resolved
	 * from the library. Only ASSET_TYPE_VIDEO gets a real length, clipped to a positive target,
	 * e.g. 90 s with a 60000 ms target gives 60000; every other type builds its segment with
	 * length 0.
	 */
	private void obtainAudio(RealTimesGroup group) {
		final long t0 = System.currentTimeMillis();

		if (new URL(mAudioGpid).getScheme().equals("ext")) {
			MediaItem audioFromVideo = null;
			for(MediaItem item : group.getItems()) {
				if(item.isVideo() && item.getGlobalPersistentID().equals(mAudioGpid)) {
					audioFromVideo = item;
					break;
				}
			}
			long targetAudioDuration = 0;
			if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
				long audioDuration = 1000 * (long) audioFromVideo.getPlaybackDuration();
				if ((mTargetDuration > 0) && (audioDuration > mTargetDuration))
				{
					targetAudioDuration = mTargetDuration;
				}
				else
				{
					targetAudioDuration = audioDuration;
				}
			}
			mAudioSegment = new AudioSegment(audioFromVideo, mAudioStartTime, targetAudioDuration, targetAudioDuration);
		}
		else {
			MediaItem audioMediaItem = RealTimesMediaItems.resolveMediaItem(mAudioGpid, mAudioAssetType);
			if (audioMediaItem == null) {
				// a featured track not downloaded yet (the default cloud track): no audio, as the story editor falls back
				setAudio("asset://audio?p=no_audio.m4a", AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
				// Resolve again so the segment is built from the no-audio item that setAudio just
				// selected.
				audioMediaItem = RealTimesMediaItems.resolveMediaItem(mAudioGpid, mAudioAssetType);
			}
			long targetAudioDuration = 0;
			if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
				long audioDuration = 1000 * (long) audioMediaItem.getPlaybackDuration();
				if ((mTargetDuration > 0) && (audioDuration > mTargetDuration))
				{
					targetAudioDuration = mTargetDuration;
				}
				else
				{
					targetAudioDuration = audioDuration;
				}
			}
			mAudioSegment = new AudioSegment(audioMediaItem, mAudioStartTime, targetAudioDuration, targetAudioDuration);
		}
		final long t1 = System.currentTimeMillis();
		Logger.logDebug("RP-RealTimes", "Story preparation duration - obtainAudio(): " + (t1 - t0));
	}


	/**
	 * Run asset preparation, wait for it to complete and keep any error it reports.
	 */
	private void runAcmPreparation() {
		// Caches the selected valid scenes, plus the soundtrack when it comes from a video. The
		// latch blocks the preparation thread until the completion callback runs, which keeps the
		// steps in order. The error goes through initCause on a final local because the anonymous
		// callback can only capture effectively final locals; initCause accepts a single cause.
		// mAcmThrowable is reset first so an earlier run's error is not reported again. An
		// interrupt ends the wait early, and whatever cause was set by then is kept.
		final long t0 = System.currentTimeMillis();
		List<Segment> segments = new ArrayList<Segment>();
		segments.addAll(getSelectedSegments());
		segments.addAll(getAudioSegmentList());
		final CountDownLatch gate = new CountDownLatch(1);
		mAcmThrowable = null;
		final Throwable throwable = new Throwable();
		AssetCacheManager.getInstance().prepareAssets(segments, getTranscodeProfile(), this, new AssetCacheManager.CompletionListener() {
			@Override
			public void onComplete(AssetCacheManager acmInstance, List<Segment> newSegments, boolean cancelled, Throwable exception) {
				if (exception != null) {
					Logger.logError("RP-RealTimes", "Error has occured during ACM prep!");
					throwable.initCause(exception);
				}
				gate.countDown();
			}
		}, mGenerateDummyComposition);
		try {
			gate.await();
		}
		catch (InterruptedException e) {
			// ignore this! (gate is only used to serialize execution)
		}
		final long t1 = System.currentTimeMillis();
		Logger.logDebug("RP-RealTimes", "Story preparation duration - doAcmStuff(): " + (t1 - t0));
		if (throwable.getCause() != null) {
			mAcmThrowable = throwable.getCause();
		}
	}


	/**
	 * Runs only for automatic seeds (2 and above). Invalid scenes are deselected only if at least
	 * three valid selected scenes remain: with 3 valid plus 1 invalid the invalid one is
	 * deselected, with 2 valid plus 1 invalid nothing changes. The scene list must be non-null
	 * here.
	 */
	private void deselectExcessScenes() {
		if (getRandomSeed() < 2) {
			return;
		}
		int sceneCount = 0;
		List<SceneSelection> toDeselect = new ArrayList<SceneSelection>();
		for (SceneSelection sel : mSceneSelectionList) {
			if (!sel.isSegmentValid()) {
				toDeselect.add(sel);
				continue;
			}
			if (sel.isSelected()) {
				sceneCount++;
			}
		}

		if (sceneCount >= 3) {
			for (SceneSelection sel : toDeselect) {
				sel.setSelected(false);
			}
		}
	}


	/**
	 * The target duration reaches the builder only for automatic seeds and is -1 for seeds 0 and
	 * 1. The composition is disabled when a missing item could not be fetched, which cleared
	 * mIsPrepared. The transition variant is seed % 4, e.g. seed 6 → variant 2.
	 */
	private void makeComposition(Activity parentActivity) {
		final long t0 = System.currentTimeMillis();
		List<SegmentInstruction> insList = new ArrayList<SegmentInstruction>();
		List<Segment> segList = new ArrayList<Segment>();
		//! this presentation's segment list starts with the preroll (intro) segment,
		// followed by the selected segments, and finally the postroll (outro) segment.
		segList.add(buildBackgroundSegment());
		// getSelectedSegments builds a fresh list, so removing dropped scenes while trimming does
		// not touch mSceneSelectionList, although the kept Segment objects do get their new
		// durations.
		List<Segment> selectedSegments = (shouldTrimToEqualScenesLength() ? 
			(trimSegmentsToEqualLength(getSelectedSegments())) : getSelectedSegments());												  
		segList.addAll(selectedSegments);
		if (this.mIncludePostroll)
			segList.add(createPlaceholderVideoSegment(mPostrollStartTime));
		insList = buildSegmentInstructions(segList);
		mComposition = new CompositionBuilder(getTranscodeProfile(), mFilterType).buildComposition(insList, null, (mRandomSeed >= 2 ? mTargetDuration : -1), mAudioSegment, mAudioAssetType, parentActivity);
		mComposition.setEnabled(mIsPrepared);
		mComposition.addTransition(this.mRealTransitionType, (int) (mRandomSeed % 4));
		mCompositionDuration = (mComposition != null ? mComposition.getMaxTrackLength() : -1);

		final long t1 = System.currentTimeMillis();
		Logger.logDebug("RP-RealTimes", "Story preparation duration - makeComposition(): " + (t1 - t0));
	}


	/**
	 * Stage 3 maps to 1.0, which bypasses the 100 ms throttle, so listeners always see the final
	 * value.
	 */
	private void reportFinalProgress() {
		updateProgress(3, 1.0f);
	}


	/**
	 * The error is taken and cleared before the callback, so a listener that starts another
	 * preparation begins without it.
	 */
	private void notifyCompletion(ThemeCompletionListener callback) {
		mCompletionCount++;
		Throwable acmThrowable = mAcmThrowable;
		mAcmThrowable = null;
		callback.onComplete(this, mComposition, acmThrowable);
	}


	/**
	 * No composition is passed on failure, so listeners must check for null before using it.
	 */
	private void notifyFailure(ThemeCompletionListener callback, Exception e) {
		callback.onComplete(this, null, e);
	}
	
	public boolean hasSceneSelections() {
		return mSceneSelectionList != null;
	}

	/**
	 * Check for old content selection list, stored in the group metadata
	 * @param group The group to check
	 * @return true if group contains old content selection blob
	 */
	private boolean hasOldContentSelectionBlob(RealTimesGroup group)
	{
		// A non-null blob under PROPERTY_SELECTED_ITEM_INFO marks a group saved in the older
		// selection format.
		return (group.getValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO) != null);
	}

	private boolean isManualSelectionMode() {
		return (mRandomSeed == 0);
	}

	private boolean isAutoSelectionMode() {
		return (mRandomSeed == 1);
	}


	/**
	 * Every best segment of the group, in capture-date order, all of them selected.
	 */
	private void doFullSelection(RealTimesGroup group)
	{
		Logger.logDebug("RP-RealTimes", "Doing full selection");
		
		buildSelectionsFromGroup(group);
		sortSceneSelections(mSceneSelectionList);
		markAllSelected(mSceneSelectionList);
	}

	/**
	 * Fresh candidates from video and photo analysis are merged proportionally with user-created
	 * segments kept from the last run. Only scheduled segments within the target become selected,
	 * the other candidates and unused photos stay as unselected choices, and duplicate unselected
	 * entries per item are then removed.
	 */
	private void doAutoSelection(RealTimesGroup group)
	{
		Logger.logDebug("RP-RealTimes", "Doing auto selection");
		
		List<Segment> scheduledSegmentCandidates = new ArrayList<Segment>();
		List<Segment> newSegmentCandidates = autoSelectSegments(group.getItems(), group.getFlags());
		List<Segment> pendingSegmentCandidates = takePendingSegments();
		interleaveSegments(scheduledSegmentCandidates, newSegmentCandidates, pendingSegmentCandidates);				
		Set<Segment> scheduledSegments = selectSegmentsWithinTarget(scheduledSegmentCandidates);
		List<SceneSelection> selectionList = buildSceneSelections(scheduledSegmentCandidates, group.getItems());
		markSelectedSegments(selectionList, scheduledSegments);
		mSceneSelectionList = removeDuplicateSelections(selectionList);
	}

	/**
	 * Convert the old content selection blob of the group into scene selections,
	 * then clear the blob.
	 * @param group The group to load/migrate from
	 */
	private boolean convertOldContentSelection(RealTimesGroup group)
	{
		try
		{
			Logger.logDebug("RP-RealTimes", "Converting old content selection list");
			
			mSceneSelectionList = new ArrayList<SceneSelection>();
			byte[] contentSelection = group.getValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO);
			Map<String, Segment> segMap = indexSegmentsByGpid(extractBestSegments(group.getItems()));
			ObjectInputStream ois = null;
			try
			{
				ois = new ObjectInputStream(new ByteArrayInputStream(contentSelection));
				ois.readInt();
				int size = ois.readInt();
				for (int i = 0; i < size; i++)
				{
					// read old selection format 
					String itemGPID = ois.readUTF();
					boolean selected = ois.readBoolean();
					Segment seg = segMap.get(itemGPID);
					if (seg != null)
					{
						mSceneSelectionList.add(new SceneSelection(seg, selected));
					}
				}
			}
			catch(Exception e)
			{
				Logger.logErrorQuietly("RP-RealTimes", e.getMessage(), e);
				mSceneSelectionList = null;
				return false;
			}
			finally
			{
				if (ois != null)
				{
					try
					{
						ois.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		finally
		{
			Logger.logDebug("RP-RealTimes", "Clearing old content selection list");
			group.clearOldContentSelectionBlob();
		}
		return true;
	}
	
	/**
	 * Reattaches current group items to the saved selections. Items missing from the group are
	 * kept only for saved stories, and group items not in the list count as added. For an unsaved
	 * story with an automatic seed, any such change stashes user-created segments, nulls the list,
	 * normalises the seed and returns false so the caller selects again. Otherwise missing items
	 * are fetched for saved stories, added items join as selected scenes, and seed 1 re-sorts by
	 * date.
	 */
	private boolean reuseSceneSelections(RealTimesGroup group) 
	{
		Map<String, MediaItem> mediaItemMap = indexMediaItemsByGpid(group.getItems());
		Set<String> keepers = new HashSet<String>();
		List<Segment> missingSegments = new ArrayList<Segment>();
		ArrayList<SceneSelection> reusedSelections = new ArrayList<SceneSelection>();
		for (SceneSelection selection : mSceneSelectionList) 
		{
			MediaItem mediaItem = mediaItemMap.get(selection.getSegment().getMediaItemGPID());
			if (mediaItem != null) {
				selection.getSegment().setMediaItem(mediaItem);
				keepers.add(mediaItem.getGlobalPersistentID());
				reusedSelections.add(selection);
			}
			else {
				missingSegments.add(selection.getSegment());
				if (group.isSavedStory()) 
					reusedSelections.add(selection);
			}
		}
		if (mFailedSegments == null) 
			mFailedSegments = new HashSet<Segment>();
		mFailedSegments.clear();
		// Removing the GPIDs that matched existing selections leaves only the items added to the
		// group since the list was built.
		mediaItemMap.keySet().removeAll(keepers);
		boolean hasAddedItems = (missingSegments.size() > 0 || mediaItemMap.size() > 0);

		if (!group.isSavedStory() && mRandomSeed >= 2 && hasAddedItems)
		{
			savePendingSegmentsAndClear();
			advanceRandomSeed();
			return false;
		}
		else {
			if (group.isSavedStory()) {
				fetchMissingMediaItems(missingSegments, group);
			}
			Collection<MediaItem> newMediaItems = mediaItemMap.values();
			Collection<Segment> scheduledSegmentCandidates = extractBestSegments(newMediaItems);
			Map<String, Segment> segmentMap = indexSegmentsByGpid(scheduledSegmentCandidates);
			for (Segment seg : segmentMap.values()) 
			{
				reusedSelections.add(new SceneSelection(seg, true));
			} 
			if (mRandomSeed == 1) {
				sortSceneSelections(reusedSelections);
			}
			mSceneSelectionList = reusedSelections;
		}
		return true;
	}
	
	/**
	 * mFailedSegments must already exist, as reuseSceneSelections creates it before calling this.
	 * The query covers two devices that DeviceManager finds by flags, and the latch blocks until
	 * the library callback ends. For duplicate GPIDs an item on the cast device overrides an
	 * earlier one, otherwise the first wins. A segment without a result is marked failed and the
	 * theme unprepared, and every found item is added to the group.
	 */
	private void fetchMissingMediaItems(final List<Segment> missingSegments, final RealTimesGroup group) {
		if (missingSegments.size() == 0) {
			return;
		}
		final List<String> gpids = new ArrayList<String>();
		for (Segment seg : missingSegments) {
			gpids.add(seg.getMediaItemGPID());
		}
		final List<String> deviceIds = new ArrayList<String>();
		deviceIds.add(DeviceManager.getInstance().findFirstWithFlags(8).getKey());
		deviceIds.add(DeviceManager.getInstance().findFirstWithFlags(33795).getKey());
		
		final MediaLibraryQuery predicate = MediaLibraryQuery.forItemPersistentIds(gpids, deviceIds, null);
		
		final CountDownLatch gate = new CountDownLatch(1);
		MediaLibrary.getInstance().executeQueryAsync(predicate, new MediaLibraryCallback<MediaItem>() {

			@Override
			public void onLibraryResult(MediaLibrary library, MediaLibraryQuery query, List<MediaItem> mediaItems, Exception e) {
				try {
					Map<String, MediaItem> mediaItemMap = new HashMap<String, MediaItem>();
					for (MediaItem item : mediaItems) {
						if (item.isOnCastDevice() || !mediaItemMap.containsKey(item.getGlobalPersistentID())) {
							mediaItemMap.put(item.getGlobalPersistentID(), item);
						} 
					}
					for (Segment seg : missingSegments) {
						MediaItem item = mediaItemMap.get(seg.getMediaItemGPID());
						if (item != null) {
							seg.setMediaItem(item);
						}
						else {
							mFailedSegments.add(seg);
							mIsPrepared = false;
						}
					}
					for (MediaItem item : mediaItemMap.values()) {
						group.addMediaItem(item);
					}
				}
				catch (Exception exception) {
					mIsPrepared = false;
				}
				finally {
					gate.countDown();
				}
			}
		});

		try {
			gate.await();
		}
		catch (InterruptedException e) {
			// ignore this! (gate is only used to serialize execution)
		}
	}

	private void buildSelectionsFromGroup(RealTimesGroup group) {
		mSceneSelectionList = new ArrayList<SceneSelection>();
		Collection<Segment> scheduledSegmentCandidates = extractBestSegments(group.getItems());
		for (Segment seg : scheduledSegmentCandidates) 
		{
			
			SceneSelection selection = new SceneSelection(seg, true);
			mSceneSelectionList.add(selection);
		}		
	}
	
	/**
	 * Keeps parity: even seeds become 2 and odd seeds 3, e.g. 6 → 2, 7 → 3, while 2 and 3 stay as
	 * they are.
	 */
	private void advanceRandomSeed() 
	{
		mRandomSeed = 2 + ((mRandomSeed % 2)); // either go back to 2 or advance to 3.
	}
	

	private void markAllSelected(List<SceneSelection> selectionList) 
	{
		for (SceneSelection sel : selectionList) {
			sel.setSelected(true);
		}
	}


	/**
	 * A GPID that occurs twice keeps the later item.
	 */
	private Map<String, MediaItem> indexMediaItemsByGpid(Collection<MediaItem> mediaItems)
	{
		Map<String, MediaItem> result = new HashMap<String, MediaItem>();
		for (MediaItem mediaItem : mediaItems)
		{
			result.put(mediaItem.getGlobalPersistentID(), mediaItem);
		}
		return result;
	}
	
	/**
	 * Several segments of one video share a GPID, so only the last one indexed survives.
	 */
	private Map<String, Segment> indexSegmentsByGpid(Collection<Segment> segmentList) 
	{
		Map<String, Segment> result = new HashMap<String, Segment>();
		for (Segment segment : segmentList)
		{
			result.put(segment.getMediaItemGPID(), segment);
		}
		return result;
	}
	
	/**
	 * Videos go through VideoSelector with a target of -1 (autoSelectSegments passes a real budget
	 * instead) and report progress as stage 0. Each photo becomes one whole PhotoSegment, items
	 * that are neither are skipped, and video segments come first in the result.
	 */
	private Collection<Segment> extractBestSegments(Collection<MediaItem> mediaItems)
	{
		long t0 = System.currentTimeMillis();
		ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
		List<MediaItem> photos = new ArrayList<MediaItem>();
		Collection<Segment> segments = new ArrayList<Segment>();

		splitByMediaType(mediaItems, videos, photos);

		// extract clips from videos
		VideoSelector vs = new VideoSelector(5000, 5000, -1, SceneEventCache.getInstance(), this);
		List<VideoSegment> videoSegments = vs.selectSegments(videos);
		segments.addAll(videoSegments);
		
		// extract photos
		for (MediaItem photoItem : photos)
		{
			PhotoSegment pSeg = new PhotoSegment(photoItem);
			segments.add(pSeg);
		}
		long t1 = System.currentTimeMillis();

		Logger.logDebug("RP-RealTimes", "Story preparation duration - extractBestSegment(): " + (t1-t0));
		return segments;
	}


	private List<Segment> takePendingSegments()
	{
		List<Segment> segments = new ArrayList<Segment>();
		if(mPendingSegments != null)
		{
			segments.addAll(mPendingSegments);
			mPendingSegments = null;
		}
		return segments;
	}
	

	/**
	 * For automatic seeds with a positive target the video budget grows with the seed. Seed 2 with
	 * a 60000 ms target gives 0 + 60000 + 20000 = 80000; seed 3 gives 30000 + 60000 + 20000 =
	 * 110000. Without a target it is the summed playback durations × 100 with a floor of 80000,
	 * e.g. 120 + 200 = 320 → 32000 → 80000. Seeds 0 and 1 keep -1. Photos get mTargetDuration, the
	 * video segment count and the seed instead.
	 */
	private List<Segment> autoSelectSegments(List<MediaItem> mediaItems, int storyKind)
	{
		List<MediaItem> videos = new ArrayList<MediaItem>();
		List<MediaItem> photos = new ArrayList<MediaItem>();

		splitByMediaType(mediaItems, videos, photos);

		long targetDuration = -1;
		long targetDurationOfVideos = -1;	// target duration for the video selection; photos use mTargetDuration
		if (mRandomSeed >= 2)
		{
			if (mTargetDuration > 0)
			{
				targetDuration = ((mRandomSeed - 2) * mTargetDuration / 2);

				targetDurationOfVideos = targetDuration + mTargetDuration + (mTargetDuration / 3);
			}
			else
			{
				double sumOfVideoDurations = 0.0;
				for (MediaItem item : videos)
				{
					sumOfVideoDurations += item.getPlaybackDuration();
				}
				targetDurationOfVideos = (long)(sumOfVideoDurations * 100);

				if (targetDurationOfVideos < 80000)
					targetDurationOfVideos = 80000;
			}
		}
		ArrayList<Segment> segments = new ArrayList<Segment>();

		long t0 = System.currentTimeMillis();

		// create video clips
		List<VideoSegment> vidSegments = new VideoSelector(5000, 5000, targetDurationOfVideos, SceneEventCache.getInstance(), this).selectSegments(videos);
		long t1 = System.currentTimeMillis();

		Logger.logDebug("RP-RealTimes", "Story preparation duration - autoselect video analysis: " + (t1-t0));
		t0 = System.currentTimeMillis();
		List<PhotoSegment> photoSegments = null;
		PhotoSequencer photoSequencer = new PhotoSequencer(4420, mTargetDuration, vidSegments.size(), mRandomSeed, storyKind, this);
		photoSegments = photoSequencer.createSegments(photos);
		t1 = System.currentTimeMillis();
		Logger.logDebug("RP-RealTimes", "Story preparation duration - autoselect photo analysis: " + (t1-t0));
		interleaveSegments(segments, vidSegments, photoSegments);
		return segments;
	}
	

	/**
	 * Checked in this order, so an item reporting both types counts as a video; items that are
	 * neither are left out.
	 */
	private void splitByMediaType(Collection<MediaItem> srcList, Collection<MediaItem> videos, Collection<MediaItem> photos)
	{
		for (MediaItem mediaItem : srcList)
		{
			if (mediaItem.isVideo())
			{
				videos.add(mediaItem);
			}
			else if (mediaItem.isPhoto())
			{
				photos.add(mediaItem);
			}
		}
	}
	

	/**
	 * Merges proportionally, taking from list1 while its used share i/|list1| is at most list2's
	 * j/|list2|, with ties going to list1. Example: list1 [A, B] and list2 [w, x, y, z] give A w x
	 * B y z. An empty list1 yields list2 as is and an empty list2 yields list1, and neither index
	 * passes its list's end.
	 */
	private void interleaveSegments(List<Segment> destList, List<? extends Segment> list1, List<? extends Segment> list2)
	{
	    for (int i=0, j=0; i < list1.size() || j < list2.size();)
	    {
	        if (list1.size() > 0 && list2.size() * i <= list1.size() * j)
	        {
	            destList.add(list1.get(i++));
	        }
	        else 
	        {
	            destList.add(list2.get(j++));
	        }
	    }
	}
	

	/**
	 * Seeds above 3 shuffle the caller's list in place with a seed-based Random, so the same seed
	 * repeats the same order and buildSceneSelections sees it too. The limit is checked before
	 * each add, so the last scene may overshoot. Example: preroll 3500 and postroll 4000 start at
	 * 6500; 5000 ms scenes add 4000 each, giving 10500, 14500, 18500 and 22500 before a 20000
	 * target stops the loop, so four are scheduled. With no positive target every non-user-created
	 * candidate is taken.
	 */
	private Set<Segment> selectSegmentsWithinTarget(List<Segment> candidateList)
	{
		if (mRandomSeed > 3)
		{
			Collections.shuffle(candidateList, new Random(mRandomSeed));
		}
		
		// every scene is counted 1000 ms shorter for its transition
		long totalDuration = getEffectivePrerollDuration() + getEffectivePostrollDuration() - 1000;		
		Set<Segment> scheduledSegments = new HashSet<Segment>();
		for (Segment bestSegment : candidateList)
		{
			if (mTargetDuration > 0 && totalDuration > mTargetDuration)
			{
				break;
			}
			if (!bestSegment.isUserCreated())
			{
				scheduledSegments.add(bestSegment);
				totalDuration += bestSegment.getDuration() - 1000;
			}
		}
		return scheduledSegments;
	}


	/**
	 * Every candidate enters unselected; photos of the group that produced no candidate are added
	 * as unselected whole-photo scenes so they can still be picked, while unused videos are not.
	 * Odd seeds shuffle the result with a seeded Random and even seeds sort it by date.
	 */
	private List<SceneSelection> buildSceneSelections(List<Segment> candidateSegments, List<MediaItem> allMediaItems)
	{
		List<SceneSelection> selections = new ArrayList<SceneSelection>();
		Map<String, MediaItem> mediaItemMap = indexMediaItemsByGpid(allMediaItems);
		for (Segment seg : candidateSegments) {
			selections.add(new SceneSelection(seg, false));
			mediaItemMap.remove(seg.getMediaItemGPID());
		}
		for (MediaItem mediaItem : mediaItemMap.values()) {
			if (mediaItem.isPhoto()) {
				PhotoSegment seg = new PhotoSegment(mediaItem);
				selections.add(new SceneSelection(seg, false));
			} 
		}
		if (mRandomSeed %2 == 1) {
			Collections.shuffle(selections, new Random(mRandomSeed));
		}
		else {
			sortSceneSelections(selections);
		}
		return selections;
	}
	
	private void sortSceneSelections(List<SceneSelection> selectionList) {
		Collections.sort(selectionList, sceneSelectionComparator);
	}

	/**
	 * Matching relies on the same Segment objects appearing in both collections, as
	 * doAutoSelection passes the candidate list and the set drawn from it.
	 */
	private void markSelectedSegments(List<SceneSelection> selectionList, Set<Segment> scheduledSegments)
	{
		for (SceneSelection sel : selectionList) {
			if (scheduledSegments.contains(sel.getSegment())){
				sel.setSelected(true);
			}
		}
	}

	/**
	 * Selected and user-created entries are always kept and never lower the count. An unselected
	 * entry survives only when it is the last remaining one for its GPID. Example: for GPID V with
	 * selected S then unselected U1 and U2, the count 3 drops to 2 and 1 as U1 and U2 are removed,
	 * so only S remains. With U1 and U2 alone, U1 is removed and U2 is kept.
	 */
	private List<SceneSelection> removeDuplicateSelections(List<SceneSelection> selectionList) 
	{
		List<SceneSelection> result = new ArrayList<SceneSelection>();
		Map<String, Integer> segmentCountMap = countSegmentsByGpid(selectionList);
		for (SceneSelection sel : selectionList) {
			if (!sel.isSelected() && !sel.getSegment().isUserCreated())
			{
				int segCount = segmentCountMap.get(sel.getSegment().getMediaItemGPID());
				if (segCount == 1) {
					result.add(sel);
				}
				segmentCountMap.put(sel.getSegment().getMediaItemGPID(), segCount - 1);
			}
			else {
				result.add(sel);
			}
		}
		return result;
	}
	
	private Map<String, Integer> countSegmentsByGpid(List<SceneSelection> selectionList) 
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (SceneSelection sel : selectionList) {
			Integer countInt = result.get(sel.getSegment().getMediaItemGPID());
			int count = (countInt != null ? countInt : 0);
			result.put(sel.getSegment().getMediaItemGPID(), count + 1);
		}
		return result;
	}
	
	/**
	 * Requires a non-null scene list; invalid segments are skipped even when selected.
	 */
	private List<Segment> getSelectedSegments()
	{
		List<Segment> segments = new ArrayList<Segment>();
		for (SceneSelection sel : mSceneSelectionList) {
			if (sel.isSelected() && sel.isSegmentValid()) {
				segments.add(sel.getSegment());
			}
		}
		return segments;
	}


	/**
	 * Only a soundtrack taken from a video needs caching alongside the scenes, so the list is
	 * empty for every other audio type.
	 */
	private List<Segment> getAudioSegmentList()
	{
		List<Segment> segments = new ArrayList<Segment>();
		if(mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO)
		{
			segments.add(mAudioSegment);
		}
		return segments;
	}


	/**
	 * The preroll at index 0 starts the story and lasts the full preroll time when trimming is on,
	 * otherwise 500. Later segments get a cut, or a 1000 ms blend with their predecessor, which
	 * matches the 1000 ms counted off each scene in selectSegmentsWithinTarget. Transition types
	 * other than CUT and BLEND add no instruction for that segment.
	 */
	private List<SegmentInstruction> buildSegmentInstructions(List<Segment> segList)
	{
		List<SegmentInstruction> insList = new ArrayList<SegmentInstruction>();
		for (int i = 0; i < segList.size(); i++)
		{
			SegmentInstruction instruction = null;
			
			if (i == 0) //! (0 = preroll segment)
			{
				if (mTrimStoryToEqualScenesLength)
					instruction = SegmentInstruction.createFirst(segList.get(i), getEffectivePrerollDuration()); 
				else
					instruction = SegmentInstruction.createFirst(segList.get(i), 500); 
			}
			else if (mTransitionType == RealTimesTransition.CUT)
			{
				instruction = SegmentInstruction.createCut(segList.get(i));
			}
			else if (mTransitionType == RealTimesTransition.BLEND)
			{
				instruction = SegmentInstruction.createBlend(segList.get(i-1), segList.get(i),
					1000);
			}
			if (instruction != null)
			{
				insList.add(instruction);
			}
		}
		return insList;
	}


	/**
	 * Use content selection list to determine visible SceneSelections
	 * @return Modified content selection list, excluding failed selections and selections without a segment.
	 */
	public List<SceneSelection> getVisibleSceneSelections() {
		// A null list gives a new empty list; the returned list is new, but it holds the theme's
		// own SceneSelection objects.
		if (mSceneSelectionList == null)
			return new ArrayList<SceneSelection>();

		List<SceneSelection> selectionList = new ArrayList<SceneSelection>();
		for (SceneSelection sel : mSceneSelectionList) {
			Segment seg = sel.getSegment();
			if (seg != null) 
			{
				if (mFailedSegments != null && mFailedSegments.contains(seg)) {
					continue;
				}
				selectionList.add(sel);
			}
		}
		return selectionList;
	}
	
	/**
	 * Returns the theme's own list, not a copy, so changes made by a caller affect later
	 * preparation and comparisons.
	 */
	public List<SceneSelection> getSceneSelectionList() {
		return mSceneSelectionList;
	}

	public void setSceneSelectionList(List<SceneSelection> newSceneSelectionList) {
		mSceneSelectionList = newSceneSelectionList;
	}

	/**
	 * Counts every selected entry, including ones whose segment is invalid, unlike
	 * getSelectedSegments and getSelectedMediaItems.
	 */
	public int countSelected() {
		int selected = 0;
		if (mSceneSelectionList != null) {
			for (SceneSelection sel : mSceneSelectionList) {
				if (sel.isSelected()) {
					selected++;
				}
			}
		}
		return selected;
	}
	
	public int getSceneSelectionCount() 
	{
		return (mSceneSelectionList != null ? mSceneSelectionList.size() : 0);
	}
	
	/**
	 * Order matters and entries are compared pairwise with isSameAs; if either list is null the
	 * answer is false, even when both are.
	 */
	public boolean isSameSelectionList(List<SceneSelection> newSelectionList) 
	{
		if (mSceneSelectionList == null || newSelectionList == null) 
		{
			return false;
		}
		if (mSceneSelectionList.size() != newSelectionList.size()) {
			return false;
		}
		for (int i = 0; i < mSceneSelectionList.size(); i++) {
			if (!mSceneSelectionList.get(i).isSameAs(newSelectionList.get(i))) {
				return false;
			}
		}
		return true;
	}

	public List<MediaItem> getSelectedMediaItems()
	{
		List<MediaItem> mediaItems = new ArrayList<MediaItem>();
		if (mSceneSelectionList != null) {
			for (SceneSelection sel : mSceneSelectionList) {
				if (sel.isSelected() && sel.isSegmentValid()) {
				    mediaItems.add(sel.getSegment().getMediaItem());
				}
			}
		}
		
		return mediaItems;
	}

	/**
	 * Only user-created segments are kept for the next auto selection. Nulling the list means
	 * hasSceneSelections is false afterwards, so selection starts over; with no list, an earlier
	 * mPendingSegments is left untouched.
	 */
	private void savePendingSegmentsAndClear()
	{
		if (mSceneSelectionList != null) {
			mPendingSegments = new ArrayList<Segment>();
			for (SceneSelection sel : mSceneSelectionList) {
				if (sel.getSegment().isUserCreated()) {
					mPendingSegments.add(sel.getSegment());
				}
			}
		}
		mSceneSelectionList = null;
	}

	/**
	 * Check whether the scene selection covers exactly the items of a group
	 * @param group The group to compare with
	 * @return true if both refer to the same set of GPIDs
	 */
	public boolean hasSameItemsAs(RealTimesGroup group) {
		Set<String> selectionGpids = new HashSet<String>();
		if (mSceneSelectionList != null) {
			for (SceneSelection sel : mSceneSelectionList) {
				selectionGpids.add(sel.getSegment().getMediaItemGPID());
			}
		}
		Set<String> itemGpids = new HashSet<String>();
		for (MediaItem item : group.getItems()) {
			itemGpids.add(item.getGlobalPersistentID());
		}
		return selectionGpids.equals(itemGpids);
	}

	/**
	 * The start time is reset so that an offset chosen for the previous track is not applied to
	 * the new one.
	 */
	public void setAudio(String gpid, AudioAssetType type) {
		mAudioGpid = gpid;
		mAudioAssetType = type;
		mAudioStartTime = 0;
		onStoryModified();
	}

	public int getAudioStartTime() {
		return mAudioStartTime;
	}

	/**
	 * Stored as given with no range check; setAudio resets it to 0.
	 */
	public void setAudioStartTime(int audioStartTime) {
		mAudioStartTime = audioStartTime;
	}

	public void setBackgroundItemGPID(String backgroundItemGPID) {
		mBackgroundItemGPID = backgroundItemGPID;
	}

	public void setBackgroundItemStartTime(long backgroundItemStartTime) {
		mBackgroundItemStartTime = backgroundItemStartTime;
	}

	public long getTargetDuration()
	{
		return mTargetDuration;
	}

	/**
	 * Only a real change triggers onStoryModified.
	 */
	public void setTargetDuration(long targetDuration) {
		if (mTargetDuration != targetDuration) {
			mTargetDuration = targetDuration;
			onStoryModified();
		}
	}

	public RealTimesTransition getRealTransitionType() {
		return mRealTransitionType;
	}
	
	public int getCompletionCount() {
		return mCompletionCount;
	}

	public void setRealTransitionType(RealTimesTransition type) {
		mRealTransitionType = type;
	}

	public RealTimesFilter getFilterType() {
		return mFilterType;
	}

	public void setFilterType(RealTimesFilter filterType) {
		if (mFilterType != filterType) {
			mFilterType = filterType;
			onStoryModified();
		}
	}


	public String getAudioGpid() {
		return mAudioGpid;
	}

	public AudioAssetType getAudioAssetType() {
		return mAudioAssetType;
	}

	public String getPresentationTitle() {
		return mPresentationTitle;
	}

	/**
	 * Null becomes "", so the title is never null and equals comparisons here cannot fail on it.
	 */
	public void setPresentationTitle(String title) {
		if (title == null) {
			title = "";
		}
		if (!title.equals(mPresentationTitle)) {
			mPresentationTitle = title;
			onStoryModified();
		}
	}

	public String getPresentationDescription() {
		return mPresentationDescription;
	}

	public void setPresentationDescription(String description) {
		if (description == null) {
			description = "";
		}
		if (!description.equals(mPresentationDescription)) {
			mPresentationDescription = description;
			onStoryModified();
		}
	}

	public long getRandomSeed()
	{
		return mRandomSeed;
	}
	
	public void setRandomSeed(long seed)
	{
		mRandomSeed = seed;
	}

	public boolean getHasWatermark() {
		return mHasWatermark;
	}
	
	public void setHasWatermark(boolean val) {
		mHasWatermark = val;
	}

	public boolean getPreviewMode() {return mPreviewMode;}
	public void setPreviewMode(boolean b) {mPreviewMode = b;}
	public boolean getCancelled() {return mCancelled;}
	public void setCancelled(boolean b) {mCancelled = b;}

	/**
	 * A story without a preroll still budgets 1000 ms; with a preroll a zero duration means the
	 * 3500 ms default.
	 */
	public long getEffectivePrerollDuration() {
		long effPreroll = 1000;
		if (mIncludePreroll) {
			effPreroll = (mPrerollDuration == 0 ?
					3500 : mPrerollDuration);
		}
		return effPreroll;
	}

	public void setIncludePostroll(boolean val) {
		mIncludePostroll = val;
	}

	/**
	 * Without a postroll this is 0; otherwise a zero duration means the 4000 ms default.
	 */
	public long getEffectivePostrollDuration() {
		long effPostroll = 0;
		if (mIncludePostroll) {
			effPostroll = (mPostrollDuration == 0 ?
					4000 : mPostrollDuration);
		}
		return effPostroll;
	}

	public String getBackgroundItemGPID() {return mBackgroundItemGPID;}
	public long getBackgroundItemStartTime() {
		return mBackgroundItemStartTime;
	}
	public int getBackgroundColor() {
		return mBackgroundColor;
	}
	public void setBackgroundColor(int col) {
		mBackgroundColor = col;
	}


	/**
	 * Cancels the shared AssetCacheManager instance, which affects whatever preparation is using
	 * it, and leaves mCancelled unchanged.
	 */
	public void cancelPreparation() {
		Logger.logWarning("RP-RealTimes", "Cancelling preparation of assets");
		AssetCacheManager.getInstance().cancel();
	}


	/**
	 * Find the selection of a valid segment with the given media item and start time.
	 */
	private SceneSelection findSceneSelection(String gpid, long startTime) {
		if (gpid == null) {
			return null;
		}
		List<SceneSelection> selectionList = getSceneSelectionList();
		if (selectionList != null && !selectionList.isEmpty()) {
			for (SceneSelection sel : selectionList) {
				Segment seg = sel.getSegment();
				if (seg.hasValidMedia() && startTime == seg.getSourceStartTime() && gpid.compareTo(seg.getMediaItemGPID()) == 0) {
					return sel;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Pick the second selected valid scene, or the first one if there is only one.
	 */
	private SceneSelection findDefaultBackgroundSelection() {
		List<SceneSelection> selectionList = getSceneSelectionList();
		SceneSelection result = null;
		if (selectionList != null && !selectionList.isEmpty()) {
			int count = 0;
			for (SceneSelection sel : selectionList) {
				Segment seg = sel.getSegment();
				if (!sel.isSelected() || !seg.hasValidMedia()) {
					continue;
				}
				if (++count == 2) {
					result = sel;
					break;
				}
				result = sel;
			}
			return result;
		}
		return null;
	}

	/**
	 * A stored background that no longer matches a scene is replaced by the default pick, and the
	 * GPID, start time and color are rewritten so that choice is saved; the color goes back to the
	 * default even if one had been chosen. With no usable scene the title card is rendered without
	 * a background image.
	 */
	private Segment buildBackgroundSegment() {
		if (mGenerateDummyComposition) {
			return new PhotoSegment(null, 0, 0, getEffectivePrerollDuration());
		}
		SceneSelection selection = findSceneSelection(mBackgroundItemGPID, mBackgroundItemStartTime);
		if (selection == null) {
			selection = findDefaultBackgroundSelection();
			Segment seg = (selection != null ? selection.getSegment() : null);
			mBackgroundItemGPID = (seg != null ? seg.getMediaItemGPID() : null);
			mBackgroundItemStartTime = (seg != null ? seg.getSourceStartTime() : 0);
			mBackgroundColor = defaultBackgroundColor;
		}
		return createTitleSegment(getSelectionImageUrl(selection));
	}

	@Nullable
	public URL getBackgroundUrl() {
		// Unlike buildBackgroundSegment this applies no fallback, so it is null whenever the
		// stored background is not among the scenes.
		return getSelectionImageUrl(findSceneSelection(mBackgroundItemGPID, mBackgroundItemStartTime));
	}

	@Nullable
	private URL getSelectionImageUrl(@Nullable SceneSelection selection) {
		if (selection != null) {
			Segment seg = selection.getSegment();
			if (seg != null && seg.hasValidMedia()) {
				return (seg.isVideo() && ConfigManager.getConfig().isVideoBackgroundEnabled())
						? selection.getSegment().getUrl() : selection.getSegment().getResolvedUrl();
			}
		}
		return null;
	}

	/**
	 * Render the title card over the given background; null if rendering fails.
	 */
	private Segment createTitleSegment(URL backgroundUrl) {
		PhotoSegment segment = null;
		try {
			PrerollImageRenderer renderer = new PrerollImageRenderer(backgroundUrl, mPresentationTitle, mPresentationDescription, mBackgroundColor);
			renderer.setWidth(896);
			renderer.setHeight(504);
			if (renderer.renderBitmap() != null) {
				URL imageUrl = renderer.savePreroll();
				segment = new PhotoSegment(imageUrl, renderer.getWidth(), renderer.getHeight(), getEffectivePrerollDuration());
			}
		}
		catch (Exception e) {
		}
		return segment;
	}

	/**
	 * Plays the configured postroll clip at 960×540 from startTime, using the effective postroll
	 * length for both duration arguments.
	 */
	private Segment createPlaceholderVideoSegment(long startTime) {
		URL url = ConfigManager.getConfig().getPostrollVideoUrl();
		return new VideoSegment(url, 960, 540, startTime, getEffectivePostrollDuration(), getEffectivePostrollDuration());
	}

	/**
	 * Splits what remains after preroll and postroll, floored at 0, evenly: a 60000 target with
	 * 3500 + 4000 leaves 52500, which over 10 scenes gives 5250 each.
	 */
	private long computeSceneDuration(int sceneCount) {
		if (mTargetDuration == 0) {
			return 0;
		}
		long preroll = getEffectivePrerollDuration();
		long postroll = getEffectivePostrollDuration();
		return Math.max(mTargetDuration - preroll - postroll, 0) / sceneCount;
	}

	/**
	 * Number of scenes to drop so that each remaining scene lasts at least mMinSceneDuration.
	 */
	private int countScenesToDrop(int sceneCount, long sceneDuration) {
		if (mSceneSelectionList != null && mTargetDuration != 0) {
			if (mMinSceneDuration != 0 && sceneDuration < mMinSceneDuration) {
				long preroll = getEffectivePrerollDuration();
				long postroll = getEffectivePostrollDuration();
				double targetDuration = mTargetDuration;
				double minSceneDuration = mMinSceneDuration;
				double rollDuration = preroll + postroll;
				return sceneCount - (int) Math.floor(targetDuration / minSceneDuration - rollDuration / minSceneDuration);
			}
		}
		return 0;
	}

	/**
	 * Continuing the example, 52500 / (10 − 4) = 8750 ms per remaining scene.
	 */
	private long computeTrimmedSceneDuration(int sceneCount, long dropCount) {
		long preroll = getEffectivePrerollDuration();
		long postroll = getEffectivePostrollDuration();
		return Math.max(mTargetDuration - preroll - postroll, 0) / (sceneCount - dropCount);
	}

	private boolean shouldTrimToEqualScenesLength() {
		return mTargetDuration != 0 && mMinSceneDuration != 0 && mTrimStoryToEqualScenesLength;
	}

	/**
	 * Drops from the end of the list, i.e. the latest scenes when the list is in date order, then
	 * gives each remaining Segment object the same duration. Those objects are shared with the
	 * scene selections, so they keep the new length.
	 */
	private List<Segment> trimSegmentsToEqualLength(List<Segment> segments) {
		int size = segments.size();
		long sceneDuration = computeSceneDuration(size);
		if (sceneDuration < mMinSceneDuration) {
			int dropCount = countScenesToDrop(size, sceneDuration);
			mTargetSceneDuration = computeTrimmedSceneDuration(size, dropCount);
			for (int i = size - 1; i >= size - dropCount; i--) {
				segments.remove(i);
			}
		}
		else {
			mTargetSceneDuration = sceneDuration;
		}
		for (Segment segment : segments) {
			segment.setDuration(mTargetSceneDuration);
		}
		return segments;
	}

	/**
	 * Counts every item passed in, while only items on the cast device that SceneEventCache has
	 * not analysed add their playback time in ms. Example: 25 items including two such 30 s videos
	 * give 25/10 + 60000/6000 = 2 + 10 = 12, using integer division.
	 */
	private long estimateVideoAnalysisTime(List<MediaItem> mediaItems) {
		long videoAnalysisDuration = 0;
		int videoCount = 0;
		for(MediaItem item : mediaItems) {
			videoCount++;
			if (item.isOnCastDevice()) {
				if (!SceneEventCache.getInstance().contains(item.getGlobalPersistentID())) {
					videoAnalysisDuration += (long) (item.getPlaybackDuration() * 1000.0);
				}
			}
		}
		videoAnalysisDuration = ((videoCount / 10) + (videoAnalysisDuration / 6000));
		return videoAnalysisDuration;
	}

	/**
	 * A fixed 40 per photo on the cast device; photos elsewhere add nothing.
	 */
	private long estimatePhotoAnalysisTime(List<MediaItem> mediaItems) {
		long photoAnalysisDuration = 0;
		for(MediaItem item : mediaItems) {
			if(item.isPhoto()) {
				if(item.isOnCastDevice()) {
					photoAnalysisDuration += 40;
				}
			}
		}
		return photoAnalysisDuration;
	}
	
	/**
	 * Map the progress of one preparation stage to the overall progress and report it.
	 * @param sourceId 0 = video analysis, 1 = photo analysis, 2 = asset caching, 3 = done
	 */
	private void updateProgress(int sourceId, float progress)
	{
		try
		{
			float currentProgress = 0;
			switch (sourceId)
			{
			case 0:
				currentProgress = mVideoAnalysisProgressWeight * progress;
				break;
			case 1:
				currentProgress = mVideoAnalysisProgressWeight + mPhotoAnalysisProgressWeight * progress;
				break;
			case 2:
				currentProgress = mVideoAnalysisProgressWeight + mPhotoAnalysisProgressWeight + mCachingProgresssWeight * progress;
				break;
			case 3:
				currentProgress = 1.0f;
				break;
			default:
				currentProgress = mCurrentProgress;
				break;
			}
			
			boolean doFireEvent = false;
			long nowMillis = System.currentTimeMillis();
			doFireEvent = (nowMillis - mLastProgressUpdateTime >= 100) || (currentProgress == 1.0f);

			
			if (doFireEvent) {
				mCurrentProgress = currentProgress;
				mLastProgressUpdateTime = nowMillis;
				Logger.logDebug("RP-RealTimes", "updateProgress(" + sourceId + ", " + mCurrentProgress + ") -> avw: " + 
					mVideoAnalysisProgressWeight + "-> apw: " + mPhotoAnalysisProgressWeight + ", cw: " + 
					mCachingProgresssWeight + ", p: " + progress);
				if (mProgressListener != null)
					mProgressListener.onProgress(this, sourceId, mCurrentProgress);
			}
		}
		catch (Exception e) {
			// Progress reporting failures are ignored
		}
	}

	/**
	 * Asset caching reports as stage 2.
	 */
	@Override
	public void onProgress(AssetCacheManager manager, float progress)
	{
		updateProgress(2, progress);		
	}

	/**
	 * Video analysis reports as stage 0.
	 */
	@Override
	public void onProgress(VideoSelector selector, float progress)
	{
		updateProgress(0, progress);		
	}

	/**
	 * Photo analysis reports as stage 1.
	 */
	@Override
	public void onProgress(PhotoSequencer sequencer, float progress)
	{
		updateProgress(1, progress);		
	}
	
	@Override
	public String toString() {
		String s = "Theme = {";
		s += "  audio: " + mAudioGpid;
		s += "  narrative: " + mVoiceNarrationGpid;
		s += "  audio_from_video: " + mAudioFromVideoGpid;
		s += "  transition: " + mRealTransitionType;
		s += "  filter: " + mFilterType;
		s += "};";
		return s;
	}

	/**
	 * Non-manual seeds are valid only when every item is on the cast device (an empty list
	 * passes); manual seed 0 instead needs each scene's item and cached file.
	 */
	public boolean isValidFor(List<MediaItem> mediaItems) {
		ArrayList<MediaItem> videos = new ArrayList<MediaItem>(mediaItems);
		boolean isValid = true;
		if (mRandomSeed != 0) {
			isValid = true;
			for (MediaItem item : videos) {
				if (!item.isOnCastDevice()) {
					isValid = false;
					break;
				}
			}
		}
		else {
			isValid = validateSceneSelections(videos);
		}
		return isValid;
	}


	/**
	 * Scenes without a GPID are skipped; a scene lacking its item takes the matching one from the
	 * list and keeps it. Any scene still without an item, or without a cached file in
	 * AssetCacheManager, makes the result false; a null list is false and an empty one true.
	 */
	private boolean validateSceneSelections(List<MediaItem> videos) {
		if (mSceneSelectionList != null) {
			for (SceneSelection selection : mSceneSelectionList) {
				Segment seg = selection.getSegment();
				MediaItem mediaItem = seg.getMediaItem();
				if (seg.mMediaItemGPID == null) {
					continue;
				}
				if (mediaItem == null) {
					for (MediaItem item : videos) {
						if (item.getGlobalPersistentID().equals(seg.mMediaItemGPID)) {
							mediaItem = item;
							seg.setMediaItem(mediaItem);
							break;
						}
					}
				}
				if (seg.getMediaItem() == null) {
					return false;
				}
				if (AssetCacheManager.getInstance().getSegmentFile(seg) == null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The transcode profile follows the save quality, so estimates, caching and composition all
	 * use the same one.
	 */
	private HelixVideoTranscoder.Profile getTranscodeProfile() 
	{
		return HelixVideoTranscoder.Profile.fromOrdinal(AssetCacheManager.getSaveQuality()); 
	} 

	public String getAudioFromVideoGpid() {
		return mAudioFromVideoGpid;
	}
	
	/**
	 * Remembers the video and makes it the current soundtrack as ASSET_TYPE_VIDEO, resetting the
	 * start time.
	 */
	public void setAudioFromVideoGpid(String audioFromVideoGpid) {
		mAudioFromVideoGpid = audioFromVideoGpid;
		setAudio(mAudioFromVideoGpid, AudioAssetType.ASSET_TYPE_VIDEO);
	}

	/**
	 * The comparison must run before the GPID is cleared: if this video is the current soundtrack,
	 * the theme first reverts to the default audio.
	 */
	public void clearAudioFromVideo() {
		if (equalsNullSafe(mAudioFromVideoGpid, mAudioGpid))
			applyDefaultAudio(this);
		mAudioFromVideoGpid = null;
	}

	public String getVoiceNarrationGpid() {
		return mVoiceNarrationGpid;
	}

	/**
	 * Remembers the narration and makes it the current soundtrack as ASSET_TYPE_NARRATION,
	 * resetting the start time.
	 */
	public void setVoiceNarrationGpid(String narrationGpid) {
		mVoiceNarrationGpid = narrationGpid;
		setAudio(mVoiceNarrationGpid, AudioAssetType.ASSET_TYPE_NARRATION);
		onStoryModified();
	}

	/**
	 * Takes the first entry whether or not it is selected; the result is null when the list is
	 * empty or when that segment has no item attached.
	 */
	public MediaItem getFirstSceneMediaItem() {
		MediaItem item = null;
		if (mSceneSelectionList != null && mSceneSelectionList.size() != 0) {
			SceneSelection sceneSelection = mSceneSelectionList.get(0);
			item = sceneSelection.getSegment().getMediaItem();
		}
		return item;
	}

	// Hook for changes to saved story settings; currently does nothing.
	private void onStoryModified() {
	}
}

/*
 * Runs a story editing page: it inflates the player, header, controls, configuration and overlay
 * views, binds a RealTimesGroup, and drives playback of that group's composition on an EGL
 * surface. Binding starts a chain: the selected audio track is prepared or validated, background
 * tasks collect the audio tracks and check connectivity, the group resolves a playable
 * Composition, and a CompositionPlayer is then built and rendered from Choreographer frame
 * callbacks. Player callbacks update the controls, overlays and watermark, while edits to filter,
 * transition, audio, scenes or narration are saved to the theme and usually rebuild the
 * composition through resetEngineForCompositionChange. State shared between the UI thread and the
 * AsyncTasks is guarded by mLock. instantiate must run before bindGroup, because bindGroup uses
 * the inflated views, and destroy releases everything and unregisters the notification observers
 * added by the constructor.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.RealTimesSession;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerInfo;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.SaveListener;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.realtimes.ACMCloudException;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.CompositionPlayerCallback;
import com.altarel.IMP.realtimes.engine.CompositionPlayerClient;
import com.altarel.IMP.realtimes.engine.CompositionPlayerDelegate;
import com.altarel.IMP.realtimes.engine.CompositionPlayerListener;
import com.altarel.IMP.realtimes.engine.CompositionPlayerObserver;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.application.PermissionRequestManager;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.RealTimesContentFilterViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.IMP.ui.viewcontroller.prompts.ExitNarrationPrompt;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.realtimes.StoryProxyConverter;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Implements Story Editor view.
 */
public final class StoryEditor implements
            Choreographer.FrameCallback,
            SurfaceHolder.Callback,
            NavigationBarVisibilityController.NavigationBarVisibilityChangeListener,
            RealTimesSurfaceView.SurfaceViewOnDoubleTapListener,
            WindowInsetsChangeListener,
            RealTimesGroup.ProgressHandler,
            CompositionPlayerListener, CompositionPlayerObserver, CompositionPlayerCallback,
            CompositionPlayerDelegate, CompositionPlayerClient,
            MediaActionViewController.Delegate,
            CoachMarkPopover.CompletionHandler,
            NotificationObserver
{
    /**
     * Request code passed to startActivityForResult in onEditedScenes when an external scene
     * editor handles the edit intent.
     */
    public static final int STORY_EDIT_SCENES_RESULT = 256;
    
    /**
     * Preference key that startCompositionInitialization sets to true just before it schedules the
     * coach mark popup. shouldShowCoachmarkPopover reads it, so the popup is scheduled only until
     * the first time this happens.
     */
    public static final String SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY = "rtcreator.should.skip.coachmark.popup";

    /**
     * Hide animation length handed to the fading progress bar in inflateLayout.
     */
    private static final long PROGRESS_FADE_OUT_ANIM_DURATION = 150;
    private static final int PROGRESS_MAX = 100;
    /**
     * Sentinel for the two saved playback positions; onPlaybackStarted seeks to a saved position
     * only when it differs from this value, then resets it.
     */
    private static final int POSITION_UNINITIALIZED = -1;
    /**
     * Delay in milliseconds before a configuration change is applied. dialogDidDeactivated waits
     * this plus 20 ms (350 ms), so a restart posted at the same moment runs after a change queued
     * with the plain 330 ms delay.
     */
    private static final long CONFIG_APPLY_DELAY = 330;
    /**
     * Music type names reported to the event tracker
     */
    private static final String MUSIC_TYPE_FREE_TRACK = "Free_Track";
    private static final String MUSIC_TYPE_PREMIUM_TRACK = "Premium_Track";
    private static final String MUSIC_TYPE_PERSONAL = "Personal_music";
    private static final String MUSIC_TYPE_VOICE_OVER = "Voice_over";
    private static final String MUSIC_TYPE_AUDIO_FROM_VIDEO = "Audio_from_video";
    
    /**
     * Unit thresholds in seconds for getOptimisingVideoMessage; SECONDS_IN_HOUR is 60 * 60 = 3600.
     */
    private static final long SECONDS_IN_MINUTE = 60L;
    private static final long SECONDS_IN_HOUR = 60 * SECONDS_IN_MINUTE;

    /**
     * Position threshold in milliseconds; once onPlaybackProgressUpdate reports a position of at
     * least 5000, destroy records the last played date.
     */
    private static final long FIVE_SECONDS_MILIS = 5000L;

    /**
     * Created in inflateLayout and fed by the root container's touch listener; its GestureListener
     * turns confirmed single taps and double taps into handleSingleTap and handleDoubleTap.
     */
    private GestureDetector mGestureDetector;

    /**
     * Defines possible states of {@link StoryEditor} player behavior
     */
    enum PlaybackState {
        /**
         * UNSET is set in inflateLayout before any engine exists; the others are pushed to the
         * controls view from the player callbacks and the engine reset methods.
         */
        PREPARED, PLAYING, PAUSED, COMPLETED, STOPPED, UNSET;
    };

    /**
     * Defines possible modes of {@link StoryEditor} player behavior 
     */
    private enum PlayerMode {
        /**
         * PLAYING is normal preview; VOICE_RECORDING is active while a narration is recorded over
         * the playback. setCurrentMode switches between them and swaps the controls and config UI
         * to match.
         */
        PLAYING, VOICE_RECORDING;
    }
    /**
     * Lock guarding state shared between the UI thread and background tasks.
     */
    private final Object mLock = new Object();

    /**
     * Created in inflateLayout with this editor as listener, so nav bar show and hide events reach
     * onNavBarDidShow and onNavBarDidHide; cleaned up and nulled in destroy.
     */
    private NavigationBarVisibilityController mNavigationBarVisibilityController;
    /**
     * Encapsulates handling of visibility of configuration, control and editing overlays for {@link StoryEditor}.
     */
    private StoryEditorOverlayController mStoryEditorOverlayController;
    /**
     * Holds the activity hosting this page. Helps post code to Android main UI thread
     */
    private Activity mActivity;

    /**
     * Root of the inflated layout. It is set to null at the end of destroy, and posted UI work
     * checks getRootView() for null before touching views.
     */
    private View mRootView;

    /**
     * Set by the resume methods so that the next onPlaybackStarted picks TOGGLE instead of
     * AUTO_HIDE for the overlay; onPlaybackStarted clears it again.
     */
    private boolean mSkipAutoHideOverlayMode;
    /**
     * Set in destroy. SafeRunnable and setOverlayMode check it, so work posted before destruction
     * does nothing afterwards.
     */
    private boolean mIsPageDestroyed;
    
    /**
     * The bound group. Read through the synchronized getBoundMediaEntity, replaced by
     * setBoundMediaEntity after a save as, and set to null in destroy.
     */
    private RealTimesGroup mMediaEntity;
    
    /**
     * Null when the watermark is disabled in the config or removed by the user;
     * disableWatermarkOverlay clears it and restoreWatermarkOverlay puts back the backup
     * reference.
     */
    private ViewGroup mWatermarkOverlay;
    /**
     * Backup reference to {@code mWatermarkOverlay}
     */
    private ViewGroup mWatermarkOverlayBackupRef;
    /**
     * Host for {@code mFadingProgressBar} and {@code mProgressText}.
     */
    private ViewGroup mProgressBarOverlay;
    /**
     * Label under the spinner; showProgress sets its text only when a non-zero resource id is
     * passed.
     */
    private TextView mProgressText;
    /**
     * Animated spinner shown to the user indicating ongoing active operation
     */
    private FadingProgressBar mFadingProgressBar;

    /**
     * Whether playback should resume after a seek, a pause or a return from the music picker;
     * onSeekComplete reads it and clears it before calling play.
     */
    private boolean mWasPlayingPriorToSeek;
    
    /**
     * Information about last saved story configuration. Used to decide whether user has something to save or not
     */
    private Theme mLastSavedTheme;
    /**
     * Snapshot of last group state that was rendered with success. A null value for this field means
     * that bound group is in stable state
     */
    private RealTimesGroup mLastStableGroup;
    /**
     * Working asset reference, describes Story itself. 
     */
    private Composition mComposition;
    /**
     * Voice narration audio item being recorded
     */
    private MediaItem mRecordingAudioItem;
    
    /**
     * EGL context created in initEgl; set to null when doEngineCleanup runs with releaseEGL, so
     * the next initEgl builds a new one.
     */
    private EglCore mEglCore;
    /**
     * Surface view holding the EGL window surface; this editor is its SurfaceHolder callback and
     * double tap listener.
     */
    private RealTimesSurfaceView mPlayerSurfaceView;

    /**
     * Set in surfaceCreated and cleared only by doEngineCleanup with releaseEGL. initEgl needs it,
     * and both error handlers show no dialog while it is null.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * EGL window surface over mSurfaceHolder that every CompositionPlayer renders into.
     */
    private EglWindowSurface mDisplaySurface;
    
    /**
     * Usage counters sent by reportRealTimesCreatorEvent when the page is destroyed, then reset by
     * resetRealTimesCreatorEventCountersAndFlags.
     */
    private int mRemixCount;
    private int mSelectContentCount;
    private int mSelectFilterCount;
    private int mSelectMusicCount;
    private int mSelectTransitionCount;
    /**
     * Set after a save or save as completes in onMenuActionDidComplete and reported as flags in
     * the creator event.
     */
    private boolean mSaved;
    private boolean mSavedAs;
    /**
     * Latest amplitude from onRecordingProgressUpdate, written under mLock and read by
     * mAnimateRecordingButtonRunnable on the UI thread.
     */
    private int mCurrentRecordingMaxAmplitude;
    /**
     * Playback engine reference.
     */
    private CompositionPlayer mCompositionPlayer;
    /**
     * Child views found in inflateLayout; each gets this editor in setStoryEditor and has it
     * cleared in destroy.
     */
    private StoryEditorControlsView mStoryEditorControlsView;
    private StoryEditorHeaderView mStoryEditorHeaderView;
    private StoryEditorOverlayView mStoryEditorOverlayView;
    private StoryEditorConfigView mStoryEditorConfigView;

    /**
     * Connectivity check started in startCompositionInitialization; a running one is cancelled
     * before each new start and in destroy.
     */
    private CompositionAvailabilityValidatorAsyncTask mCompositionValidator;
    /**
     * Builds internal collections of available and selected audio tracks
     */
    private AudioTrackPreparerAsyncTask mAudioTracksPreparer;
    /**
     * Prepares (downloads if needed) the default audio track
     */
    private DefaultAudioPreparerTask mDefaultAudioTrackPreparer;
    /**
     * True once initEgl has made the EGL surface current; initCompositionPlayer cannot build a
     * player until it is true.
     */
    private boolean mIsEglInitComplete = false;
    /**
     * Set under mLock while an error alert is shown so that a second error does not open another
     * alert; cleared when the alert closes.
     */
    private boolean mIsDisplayingError;

    /**
     * Non-null while a committed recording is saved. It blocks a second commit and stops
     * dialogDidDeactivated from restarting playback, since the task rebuilds the engine itself.
     */
    private HelperAsyncTask mSaveRecordingAsyncTask;
    /**
     * Acquired in startCompositionInitialization when not held, handed to each new
     * CompositionPlayer, and released in destroy.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * UI runnables built once in inflateLayout and reused by postDelayed calls; destroy nulls
     * them.
     */
    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;
    private Runnable mStartPlaybackRunnable;
    private Runnable mAnimateRecordingButtonRunnable;
    /**
     * Created lazily by setWatermarkPosition; it holds display metrics and places the watermark
     * frame on the UI thread.
     */
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;
    /**
     * Indicates whether playback engine is prepared
     */
    private boolean mIsPlaybackReady;

    /**
     * Choreographer timestamp, in nanoseconds, of the last update; doFrame advances it only while
     * playing and at most once per 100 ms.
     */
    private long mLastSeekBarUpdate = -1L;
    /**
     * Raised under mLock in startCompositionInitialization and lowered when the track preparer
     * finishes or is cancelled; the composition resolve callback blocks while it is true.
     */
    private boolean mIsLoadingAudioTracks;
    /**
     * Whether the user or the flow wants playback. startVideoIfNeeded requires it, and
     * requestPause and the engine resets clear it.
     */
    private boolean mIsPlaybackRequested;

    /**
     * True until onPlaybackStarted and again after onPlaybackStopped; surface resizing and aspect
     * toggling only act while it is false.
     */
    private boolean mIsPlaybackStopped = true;
    /**
     * Set when playback ran to the end (resetEngineForRestart) and cleared by initPlayback; the
     * resume paths then show the completion overlay instead of playing.
     */
    private boolean mIsPlaybackCompleted;
    /**
     * Set by pausePresentation and cleared by resumePresentationAfterPause; while set,
     * mStartPlaybackRunnable does not call play.
     */
    private boolean mIsPresentationPaused;
 
    /**
     * Set when composition resolving fails other than by cancellation; handlePlaybackAction then
     * restarts resolving instead of asking for playback.
     */
    private boolean mIsErrorState;
    /**
     * True when the bound group is a GalleryRealTimesGroupWithSpinner; most engine and gesture
     * paths return early for it, and dismissing uses dismissWithResult.
     */
    private boolean mIsSpecialGroupType;
    /**
     * Created in instantiate, fed the bound group by updateMediaTransferObserver and given to the
     * header view in bindGroup.
     */
    private CustomMediaTransferObserver mMediaTransferObserver;
    /**
     * Set on the disconnect notification or by resetEngineForDisconnectedState; initPlayback then
     * restarts composition initialization instead of playing.
     */
    private boolean mIsNetworkDisconnected;
    /**
     * True between onDoSeekPreprocess and onDoSeekPostprocess; initPlayback and requestPause
     * refuse to act meanwhile, and onPlaybackPaused leaves the controls alone.
     */
    private boolean mIsUserSeeking;

    /**
     * Position saved by pausePresentation, and by resetEngineForResourceRelease for the second
     * field; onPlaybackStarted seeks back to each and resets it.
     */
    private int mOnSuspendPosition = POSITION_UNINITIALIZED;
    private int mOnReleaseResourcesPosition = POSITION_UNINITIALIZED;

    /**
     * Scaling mode last returned by the player; setNewSurfaceSize passes it in and
     * toggleAspectMode replaces it.
     */
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    /**
     * Set when the surface size changes while no player is running, so mStartPlaybackRunnable
     * applies the size just before play.
     */
    private boolean mResetSurfaceSizeBeforePlayback;

    /**
     * Surface size from surfaceChanged, also overwritten by
     * UpdateWatermarkPositionRunnable.setSurfacePosition with the playback size; read by
     * setNewSurfaceSize and the watermark placement.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * All audio tracks offered to the user
     */
    private final ArrayList<MediaItem> mAvailableTracks = new ArrayList<MediaItem>();
    /**
     * Selected tracks per source, keyed by global persistent id. The preparer task fills them, the
     * track change handlers add to them, and removeAudioTrack and getAudioAssetType search them in
     * a fixed order.
     */
    private final HashMap<String, MediaItem> mSelectedLocalTracks = new HashMap<String, MediaItem>();
    private final HashMap<String, MediaItem> mSelectedFeaturedTracks = new HashMap<String, MediaItem>();
    private final HashMap<String, MediaItem> mSelectedNarrationTracks = new HashMap<String, MediaItem>();
    private final HashMap<String, MediaItem> mSelectedBundledTracks = new HashMap<String, MediaItem>();
    private final HashMap<String, MediaItem> mSelectedAudioFromVideoTracks = new HashMap<String, MediaItem>();

    /**
     * Playback position where the postroll begins: duration minus the theme's postroll duration,
     * computed in onPrepared; the watermark is hidden from here on.
     */
    private long mPostrollStartPos;
    /**
     * Composition duration read in onPrepared and reported in seconds in the creator event.
     */
    private long mCurrentDuration;
    /**
     * Indicates whether a seek to position was issued
     */
    private boolean mIsSeekToPositionIssued;

    /**
     * Handler holding the delayed restart posted by dialogDidDeactivated; dialogDidActivated
     * removes its callbacks so a newly opened dialog cancels the restart.
     */
    private Handler mRestartPlaybackOnDialogChangesHandler;
    /**
     * Set when dialogDidActivated paused playback, so the matching deactivation restarts it.
     */
    private boolean mRestartPlaybackOnDialogDeactivated;
    /**
     * Number of pending composition resolve requests
     */
    private int mCompositionResolveRequestCnt;
    /**
     * Content editing counters added up from the content filter controller in onEditedScenes.
     */
    private int mTrimCount = 0;
    private int mDuplicateSceneCount = 0;
    private int mSelectedPhotoCnt;
    private int mSelectedVideoCnt;
    private int mDeselectedPhotoCnt;
    private int mDeselectedVideoCnt;

    /**
     * Starts at 1 and is incremented on each composition reset and each replay from the completion
     * overlay.
     */
    private int mVideoPlayCount = 1;

    /**
     * Whether the title slide editor changed the title or description; reported together as one
     * flag.
     */
    private boolean mEditSlideTitle;

    private boolean mEditSlideDescrip;
    
    /**
     * Audio options controller kept while its menu is shown; its listener sets this back to null.
     */
    private StoryAudioOptionsController mStoryAudioOptionsController;

    /**
     * False while a dialog covers the editor; onPlaybackStarted pauses again and onSeekComplete
     * does not resume while it is false.
     */
    private boolean mIsStoryEditorActive = true;

    /**
     * Set by requestPause; only a user pause shows the paused overlay or, when recording, the
     * recording paused overlay.
     */
    private boolean mIsUserRequestedPause;

    /**
     * Captured when config editing starts, or forced true by filter, transition and audio edits,
     * and read by restartPlayerAfterReleaseIfNeeded and configAudioTracksDidCancelChange to decide
     * whether to play again.
     */
    private boolean mWasPausedBeforeEdit;

    /**
     * Set after a save as changed the premium flag or produced a group without scene selections;
     * the next resolve callback then records the saved theme.
     */
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    /**
     * Set after a save as produced a group without scene selections; the next resolve callback
     * saves that group asynchronously.
     */
    private boolean mSaveResetGroupOnCompositionResolve;
    /**
     * When enabled playback starts automatically, otherwise the startup overlay is shown
     */
    private boolean mAutoStartModeEnabled;
    /**
     * Starts as the opposite of auto start mode and is cleared by the play button; while true,
     * suspend and pause resumes show the startup overlay instead of playing.
     */
    private boolean mShouldConsumeAutoStartMode;

    /**
     * True until the first composition resolve is handled; hasUnsavedChanges reports nothing to
     * save until then.
     */
    private boolean mIsInitialResolve = true;
    /**
     * Set once the user picks an exit option; a save completing afterwards dismisses the player.
     */
    private boolean mUserHasConfirmedIntentionToExit;
    /**
     * Set once playback has progressed far enough to record the last played info
     */
    private boolean mShouldUpdateLastPlayedPosition;
    /**
     * Set by the music picker and featured tracks notifications, consumed by
     * resumePresentationAfterPause, which then resumes playback or cancels the audio change.
     */
    private boolean mIsResumedAfterMusicPicker;
    private boolean mWasMusicPickerCanceled;
    /**
     * Used to decide whether engine is supposed to be restarted once playback stops
     */
    private boolean mShouldRestartPlaybackOnStop;
    /**
     * Guards suspendPresentation and resumePresentationAfterSuspend against repeated calls and
     * stops handleCompositionDidResolved from building an engine while suspended.
     */
    private boolean mIsSuspended;

    /**
     * Set by removeAudioTrack; when config editing ends the three track preference lists are
     * rewritten from the maps.
     */
    private boolean mDidEditAudioTracks;
    /**
     * Corner or edge for the watermark from the config, used by
     * UpdateWatermarkPositionRunnable.updatePosition.
     */
    private StoryPlayer.StoryWatermarkPosition mWatermarkPosition;
    /**
     * Index of the selected audio track within {@code mAvailableTracks}
     */
    private int mSelectedAudioTrackPosition;

    /**
     * False while the recording countdown runs; pause and start clicks during recording are
     * ignored until onRecordingCountdown sets it.
     */
    private boolean mIsRecordingIntroDone;

    /**
     * Registers for network, orientation, music picker, scene editing and featured tracks notifications.
     */
    public StoryEditor(Activity activity) {
        this.mActivity = activity;
        mIsPageDestroyed = false;

        // Each observer added here is removed with the same names in destroy; handleNotification
        // dispatches on these names.
        NotificationCenter nc = NotificationCenter.getInstance();
        nc.addObserver(this, "com.altarel.nm.didConnect");
        nc.addObserver(this, "com.altarel.nm.didDisconnect");
        nc.addObserver(this, "app.screen_orientation_changed");
        nc.addObserver(this, "actvitiy.music_picker.did_finish");
        nc.addObserver(this, "activity.music_picker.canceled");
        nc.addObserver(this, "activity.story.edit.scene.canceled");
        nc.addObserver(this, "activity.story.edit.scene.did_finish");
        nc.addObserver(this, "featuredtracks.activity.did_finish");
        nc.addObserver(this, "featuredtracks.activity.canceled");
    }

    /**
     * Opens the title slide editor only when the theme has a scene selection list; an OK result
     * records which fields changed, saves the theme and rebuilds the composition.
     */
    void onEditedPreroll() {
        RealTimesGroup rtg = getBoundMediaEntity();
        if (rtg.getTheme().getSceneSelectionList() != null) {
            final TitleSlideEditController tsec = new TitleSlideEditController();
            tsec.setGroup(rtg);
            tsec.showModal(new ViewController.PresentationCompletionHandler() {

                @Override
                public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                    if(result == ViewController.RESULT_OK) {
                        mEditSlideDescrip = tsec.isDescriptionEdited();
                        mEditSlideTitle = tsec.isTitleEdited();
                        saveThemeSettings();
                        resetEngineForCompositionChange();
                    }
                }
            });
        }
    }
    /**
     * Inflates the Story Editor layout into the given container.
     */
    synchronized View instantiate(ViewGroup container) {
        // The transfer observer is created before inflation so bindGroup can hand it to the header
        // view.
        LayoutInflater inflater = mActivity.getLayoutInflater();
        mMediaTransferObserver = new CustomMediaTransferObserver();
        
        mRootView = inflateLayout(inflater, container);
        return mRootView;
    }
    
    private View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        final ViewGroup spinnerContainer;

        // Inflated without attaching to the container; the caller of instantiate adds the returned
        // view.
        spinnerContainer = (ViewGroup)inflater.inflate(R.layout.story_editor_layout, container, false);

        Resources r = spinnerContainer.getResources();
        mPlayerSurfaceView = (RealTimesSurfaceView)spinnerContainer.findViewById(R.id.player_surface);
        // Registers this editor for surface events: surfaceCreated builds the player,
        // surfaceChanged resizes it and surfaceDestroyed tears down the engine and EGL.
        mPlayerSurfaceView.getHolder().addCallback(this);
        mPlayerSurfaceView.setZOrderOnTop(false);
        mPlayerSurfaceView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handleSingleTap();
            }
        });
        mPlayerSurfaceView.setOnDoubleTapListener(this);
        AppConfig config = ConfigManager.getConfig();
        // watermark initialization/restoring
        if (config.isWatermarkEnabled()) {
            mWatermarkOverlay = (ViewGroup)spinnerContainer.findViewById(R.id.watermark_frame);
            // Inflates the configured watermark layout into the frame; a custom drawable id of 0
            // means no custom image is set.
            inflater.inflate(config.getWatermarkLayoutResId(), mWatermarkOverlay, true);
            mWatermarkPosition = config.getWatermarkPosition();
            int watermarkRes = config.getCustomWatermarkDrawableResId();
            ImageView watermarkDrawable = (ImageView) mWatermarkOverlay.findViewById(R.id.custom_watermark_image);
            if (watermarkRes != 0 && watermarkDrawable != null) {
                watermarkDrawable.setImageDrawable(mActivity.getDrawable(watermarkRes));
            }
            // Clicks on the watermark are ignored while recording narration.
            if (ConfigManager.getConfig().isWatermarkClickable()) {
                mWatermarkOverlay.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (mPlayerMode == PlayerMode.PLAYING) {
                            handleWatermarkClick();
                        }
                    }
                });
            }
        } else {
            mWatermarkOverlay = null;
        }
        // Kept even when the watermark is later disabled, so restoreWatermarkOverlay and the
        // position runnable can still reach the frame.
        mWatermarkOverlayBackupRef = mWatermarkOverlay;
        mProgressBarOverlay = (ViewGroup)spinnerContainer.findViewById(R.id.progress_bar_overlay);
        mProgressText = (TextView)spinnerContainer.findViewById(R.id.progress_text);
        mProgressText.setText(R.string.preparing_realtimes);
        mFadingProgressBar = (FadingProgressBar)spinnerContainer.findViewById(R.id.fading_progress_bar);
        mFadingProgressBar.setTextColor(Color.WHITE);
        mFadingProgressBar.setTextSize(r.getDimension(R.dimen.rt_player_progress_text_size));
        mFadingProgressBar.setHideAnimationDuration(PROGRESS_FADE_OUT_ANIM_DURATION);
        mStoryEditorHeaderView = (StoryEditorHeaderView)spinnerContainer
                .findViewById(R.id.story_editor_header_view);
        mStoryEditorControlsView =  (StoryEditorControlsView)spinnerContainer
                .findViewById(R.id.story_controls_view);
        mStoryEditorConfigView = (StoryEditorConfigView)spinnerContainer
                .findViewById(R.id.story_configuration_view);
        mStoryEditorOverlayView = (StoryEditorOverlayView)spinnerContainer
                .findViewById(R.id.story_editor_overlay_view);

        mStoryEditorControlsView.setStoryEditor(this);
        mStoryEditorHeaderView.setStoryEditor(this);
        mStoryEditorConfigView.setStoryEditor(this);
        mStoryEditorOverlayView.setStoryEditor(this);
        // No engine exists yet, so the controls start in the UNSET state.
        mStoryEditorControlsView.setPlaybackState(PlaybackState.UNSET);
        
        mGestureDetector = new GestureDetector(mActivity, new GestureListener());
        
        // Touches on the container go to the gesture detector, which returns true for onDown and
        // so keeps receiving the rest of each gesture.
        spinnerContainer.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        
        // Posted by onConfigEditModeChanged when editing starts; a non-user pause shows no paused
        // overlay.
        mDoPauseRunnable = new Runnable() {
            
            @Override
            public void run() {
                requestPause(false);
            }
        };

        // Plays when the engine is prepared, otherwise rebuilds the composition so playback can
        // start after preparation.
        mDoPlayRunnable = new SafeRunnable() {
            
            @Override
            void safeRun() {
                if (mIsPlaybackReady) {
                    requestPlaybackInternal();
                } else {
                    resetEngineForCompositionChange();
                }
            }
        };
        
        // Posted from dismissProgress(true). It calls play only from PAUSED or PREPARED, applies a
        // pending surface resize first, and does nothing while the presentation is paused.
        mStartPlaybackRunnable = new Runnable() {
            
            @Override
            public void run() {
                if (!mIsSpecialGroupType) {
                    if(mCompositionPlayer != null && mStoryEditorControlsView != null) {
                        PlaybackState state = mStoryEditorControlsView.getPlaybackState();
                        if(state == PlaybackState.PAUSED || state == PlaybackState.PREPARED) {
                            Logger.logDebug("RP-RealTimes", "Requesting system garbage collection..");
                            System.gc();
                            if (mResetSurfaceSizeBeforePlayback) {
                                mResetSurfaceSizeBeforePlayback = false;
                                setNewSurfaceSize();
                            }
                            // playback is not started while the presentation is paused
                            if (!mIsPresentationPaused) {
                                mCompositionPlayer.play();
                            }
                        }
                    }
                }
            }
        };

        // Posted from onRecordingProgressUpdate to animate the record button with the latest
        // amplitude; pauses remove pending posts.
        mAnimateRecordingButtonRunnable = new Runnable() {
            
            @Override
            public void run() {
                mStoryEditorControlsView.animateRecordingButton(mCurrentRecordingMaxAmplitude);
            }
        };
        
        // Header options stay disabled until dismissProgress(true) enables them after playback
        // starts.
        setHeaderOptionsEnabled(false);
        
        mNavigationBarVisibilityController = new NavigationBarVisibilityController(spinnerContainer, this);
        
        // The overlay controller drives visibility of header, config and controls views through
        // the nav bar controller; bindGroup gives it the views later.
        mStoryEditorOverlayController = new StoryEditorOverlayController(mNavigationBarVisibilityController);
        
        return spinnerContainer;
    }

    /**
     * Prepares the selected audio track, then starts composition initialization
     */
    private void startMediaUrlResolving(MediaEntity g) {
    	// Groups shown with a spinner never resolve a composition; only the progress is shown.
    	if (mIsSpecialGroupType) {
    	    showProgress(false);
			return;
		}

        // In auto start mode playback is requested up front so startVideoIfNeeded starts it as
        // soon as the engine is prepared.
        if (mAutoStartModeEnabled) {
            mIsPlaybackRequested = true;
            hidePlaybackCompletionOverlay();
            hideStartupOverlay();
            showProgress(true);
        }

        Theme theme = ((RealTimesGroup)g).getTheme();
        String audioGpid = theme.getAudioGpid();
        MediaItem narrationItem = RealTimesMediaItems.getCurrentNarrationItem();
        
        // When the theme's audio is the current narration item and it lives on "RTACloud", the
        // default track is prepared, downloading it if needed, before initialization; otherwise
        // initialization starts at once.
        if (audioGpid.compareTo(narrationItem.getGlobalPersistentID()) == 0) {
            if ("RTACloud".equals(narrationItem.getDeviceID())) {
                mDefaultAudioTrackPreparer = new DefaultAudioPreparerTask(new DefaultAudioPreparerTask.CompletionCallback() {

                    @Override
                    public void onCompleted(MediaItem item) {
                        // The activity may have finished while the download ran.
                        if (ApplicationHolder.getInstance().isActivityGone()) {
                            return;
                        }
                        // A prepared track is added to the stored featured track ids if that list
                        // exists and lacks it; without a track the theme falls back to the bundled
                        // no audio asset.
                        if (item != null) {
                            String gpid = item.getGlobalPersistentID();

                            List<String> selectedFeaturedTracksList = AppConfig.getStringList("selected_featured_tracks_gpids");
                            if (selectedFeaturedTracksList != null && !selectedFeaturedTracksList.contains(gpid)) {
                                selectedFeaturedTracksList.add(gpid);
                                AppConfig.putStringList("selected_featured_tracks_gpids", selectedFeaturedTracksList);
                            }
                        } else {
                            StoryEditor.this.getTheme().setAudio("asset://audio?p=no_audio.m4a", Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                        }

                        if (mAutoStartModeEnabled) {
                            showProgress(true, R.string.preparing_realtimes);
                        }

                        startCompositionInitialization();
                    }

                    @Override
                    public void onDownloadStarted() {
                        if (mAutoStartModeEnabled) {
                            showProgress(true, R.string.preparing_audio);
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(final float progress) {
                        // Progress arrives as a fraction, e.g. 0.456 is shown as "45%" after
                        // truncation; the text is only set while the root view exists.
                        ApplicationHolder.getInstance().runOnActivity(new Runnable() {
                            @Override
                            public void run() {
                                if (StoryEditor.this.getRootView() != null) {
                                    mFadingProgressBar.setText((int)(progress * 100.0F) + "%");
                                }
                            }
                        });
                    }
                });
                mDefaultAudioTrackPreparer.execute();
            } else {
                startCompositionInitialization();
            }
        } else {
            // Bundled tracks need no check. A gpid ending in ".mp3" and containing "rt_" is mapped
            // to its ".m4a" name, e.g. "rt_beat.mp3" becomes "rt_beat.m4a", and switched to that
            // bundled track when it is one; every other gpid is checked in the background first.
            boolean shouldValidate = false;
            if (Theme.getBundledAudioGpids().contains(audioGpid)) {
                shouldValidate = false;
            } else if (audioGpid.endsWith(".mp3") && audioGpid.contains("rt_")) {
                String predefinedAudioGpid = audioGpid.substring(0, audioGpid.lastIndexOf(".mp3")) + ".m4a";
                if (Theme.getBundledAudioGpids().contains(predefinedAudioGpid)) {
                    theme.setAudio(predefinedAudioGpid, Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                } else {
                    shouldValidate = true;
                }
            } else {
                shouldValidate = true;
            }

            if (shouldValidate) {
                // The validator resets the theme audio when the track is gone and then calls
                // startCompositionInitialization itself.
                new ValidateSelectedAudioTrackAsyncTask(audioGpid).execute();
            } else {
                startCompositionInitialization();
            }
        }
    }
    /**
     * Invoked once the audio tracks are prepared
     * 
     * @param position - position of the selected track within the available audio tracks
     */
    private void onTracksAvailable(int position) {
    	// Runs on the UI thread from the preparer's onPostExecute; lowering the flag under mLock
    	// releases the resolve callback waiting in requestResolvePlayableComposition.
    	synchronized (mLock) {
    		mSelectedAudioTrackPosition = position;
    		mIsLoadingAudioTracks = false;
		}
    }
    
    /**
     * @precondition assumed that bound {@link RealTimesGroup} is non-null. The method is asynchronous.
     * performs all necessary preparations for composition initialization
     */
    private void startCompositionInitialization() {
    	if(mIsSpecialGroupType) {
    		return;
    	}

    	// The previous preparer is cancelled before the shared collections are cleared. Its adds
    	// check isCancelled under mLock, so nothing from it lands in the cleared lists.
    	if (mAudioTracksPreparer != null) {
    		mAudioTracksPreparer.cancel(true);
    	}
    	synchronized (mLock) {
    		mIsLoadingAudioTracks = true;
    		mAvailableTracks.clear();
    		mSelectedBundledTracks.clear();
    		mSelectedFeaturedTracks.clear();
    		mSelectedNarrationTracks.clear();
    		mSelectedLocalTracks.clear();
    		mSelectedAudioFromVideoTracks.clear();
		}
    	if(mCompositionValidator != null) {
    		mCompositionValidator.cancel(true);
    	}
        // The wake lock is acquired once and reused while it is still held.
        if (mWakeLock == null || !mWakeLock.isHeld()) {
            mWakeLock = CompositionPlayer.acquireWakeLock();
        }
        // The task fills these same editor collections in the background;
        // handleCompositionDidResolved hands them to the config view.
        mAudioTracksPreparer = new AudioTrackPreparerAsyncTask(mAvailableTracks,
                mSelectedLocalTracks,
                mSelectedFeaturedTracks,
                mSelectedNarrationTracks,
                mSelectedBundledTracks,
                mSelectedAudioFromVideoTracks);
        mAudioTracksPreparer.execute(getBoundMediaEntity());
        
        // The validator's success starts requestResolvePlayableComposition, whose callback waits
        // until the track preparer above has lowered mIsLoadingAudioTracks.
        mCompositionValidator = new CompositionAvailabilityValidatorAsyncTask();
        mCompositionValidator.execute(getBoundMediaEntity());

        // The skip preference is written before the popup is scheduled, so only the first auto
        // started session shows it; the popup appears 200 ms later if the config view still
        // exists.
        if (mStoryEditorConfigView != null && shouldShowCoachmarkPopover() && isAutoStartModeEnabled()) {
        	AppConfig.putBoolean(SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY, true);
        	mStoryEditorConfigView.postDelayed(new SafeRunnable() {
            	
				@Override
				void safeRun() {
					if (mStoryEditorConfigView != null) {
						mStoryEditorConfigView.showCoachMarkPopup(StoryEditor.this);
					}
				}
			}, 200);
        }
    }
    /**
     * Restores event counters and flags to their default state.
     */
    private void resetRealTimesCreatorEventCountersAndFlags() {
        // Play count returns to 1, its starting value, not 0.
        mSelectContentCount = 0;
        mSelectFilterCount = 0;
        mSelectMusicCount = 0;
        mSelectTransitionCount = 0;
        mRemixCount = 0;
        mVideoPlayCount = 1;

        mSavedAs = false;
        mSaved = false;
    }
    /**
     * @param mediaEntity - media entity reference with which check is performed
     * 
     * @return {@code true} if given media entity's global persistent id starts with the one of the bound
     * entity, {@code false} otherwise
     */
    private boolean isPageBoundToMediaEntity(MediaEntity mediaEntity) {
        // Prefix match on global persistent ids, e.g. a bound id "abc" matches a transfer item
        // "abc-7"; false when either side is missing or the bound id is null.
        RealTimesGroup boundEntity = getBoundMediaEntity();
        
        if (boundEntity == null || mediaEntity == null) {
            return false;
        }

        if (mMediaEntity == null) {
            return false;
        }

        String persistentId = mMediaEntity.getGlobalPersistentID();
        if (persistentId != null) {
            return mediaEntity.getGlobalPersistentID().startsWith(persistentId);
        } else {
            return false;
        }
        
    }
    /**
     * @param dialog - dialog object which may receive dialog activation related callbacks
     * @return {@code true} if dialogDidActivated/dialogDidDeactivated callbacks are applicable for this dialog,
     * {@code false} otherwise.
     */
    boolean shouldReceiveDialogActivationCallbacks(Object dialog) {
        // For spinner groups only Prompt dialogs count; for normal groups every dialog does.
        return dialog instanceof Prompt || !mIsSpecialGroupType;
    }
    /**
     * Invoked when a dialog shown on top of {@link StoryEditor} goes away.
     * @param dialog - the deactivated dialog
     * @param calculatedStartupOverlayStatus - whether the Story Editor is active again
     */
    void dialogDidDeactivated(Object dialog, boolean calculatedStartupOverlayStatus) {
        
        // The caller computes whether the editor is active again; restart happens only if the
        // matching activation paused playback.
        mIsStoryEditorActive = calculatedStartupOverlayStatus;
        
        if (mRestartPlaybackOnDialogDeactivated && mIsStoryEditorActive) {
            if (doRestartPlaybackAfterDialogDeactivated(dialog)) {
                // A restart already pending from an earlier dialog is dropped before a new one is
                // scheduled.
                if (mRestartPlaybackOnDialogChangesHandler != null) {
                    mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
                }
                
                mRestartPlaybackOnDialogChangesHandler = new Handler();
                mRestartPlaybackOnDialogChangesHandler.postDelayed(new SafeRunnable() {
                    
                    @Override
                    void safeRun() {
                        mRestartPlaybackOnDialogDeactivated = false;
                        
                        // Skipped while a recording is being saved; that task rebuilds the engine
                        // when it finishes. Skipped too before the recording's countdown ends,
                        // which starts the playback itself.
                        if(mSaveRecordingAsyncTask == null && (mPlayerMode == PlayerMode.PLAYING || mIsRecordingIntroDone)) {
                            initPlayback();
                        }
                    }
                }, CONFIG_APPLY_DELAY + 20);                
            }
        }
    }
    /**
     * Invoked when a dialog appears on top of {@link StoryEditor}. Pauses playback if it was running.
     * @see #dialogDidDeactivated(Object, boolean)
     */
    void dialogDidActivated() {
        // don't restart playback on dialog deactivation if a new dialog was launched
        if (mRestartPlaybackOnDialogChangesHandler != null) {
            mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
            // Cleared so that dialogDidDeactivated creates a fresh handler for its own restart.
            mRestartPlaybackOnDialogChangesHandler = null;
        }
        
        setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);
        mIsStoryEditorActive = false;
        
        // With the completion overlay shown there is no playback to pause.
        if (isPlaybackCompletionOverlayActive()) {
            return;
        }
        
        boolean shouldPause = mStoryEditorControlsView.getPlaybackState() == PlaybackState.PAUSED;
        if (mIsPlaybackRequested && !shouldPause) {
            // Only a pause that actually took effect arms the restart on deactivation.
            if (requestPause(false)) {
                mRestartPlaybackOnDialogDeactivated = true;
            }
        }
    }
    /**
     * Constructs {@link StoryEditorHeaderView} related text from current Story configuration.
     * @return header title for Story
     */
    private String composeTextForHeaderTitle() {
        String title = "";
        RealTimesGroup group = getBoundMediaEntity();
        if (group != null) {
            Theme theme = group.getTheme();

            if (theme  != null) {
                // Fills the header title format with selected and total scene counts, e.g. 5
                // selected of 12.
                int numberOfSelectedItems = theme.countSelected();
                int numberOfAllItems = theme.getSceneSelectionCount();
                title = getResources().getString(R.string.rt_header_title, numberOfSelectedItems, numberOfAllItems);
            }
        }
        return title;
    }     

    /**
     * Handles result of a save (37) or save as (38) action.<br/>
     * Called from {@link #mediaActionViewControllerActionDidComplete(MediaActionViewController, int, Object)}
     * 
     * (invoked from main ui thread)
     * @param actionId - id of the completed action
     * @param result - object passed back by the action
     */
    void onMenuActionDidComplete(int actionId, Object result) {
        
        switch (actionId) {
            // Save (37): the current theme becomes the saved baseline and the last played date is
            // written. The player is dismissed when the user chose to exit or the config or
            // session asks to leave the editor after saving.
            case 37: {
                updateLastSavedData(getBoundMediaEntity());
                updateLastPlayedInfo();
                mSaved = true;
                
                final boolean playerDismissActionRequestedOnCreatePreference = ConfigManager.getConfig().isPlayerDismissOnCreate()
                        || RealTimesSession.getInstance().getBooleanOption(StoryPlayer.OPTION_EXIT_STORY_EDITOR_AFTER_SAVE, false);
                if (mUserHasConfirmedIntentionToExit || playerDismissActionRequestedOnCreatePreference) {
                    dismissPlayer();
                }
                break;
            }
            // Save as (38): the result is only handled when it is a RealTimesGroup.
            case 38: {
                
                if (result instanceof RealTimesGroup) {
                    RealTimesGroup resultGroup = (RealTimesGroup)result;
                    
                    List<SceneSelection> copyThemeSelections = resultGroup.getTheme().getSceneSelectionList();

                    // True when the resulting group's theme has no scene selection list; that
                    // group is then saved again and the baseline refreshed on the next composition
                    // resolve.
                    final boolean currentGroupHasSelectionData = copyThemeSelections == null;
                    
                    // A change of the non-free options state between bound and resulting group
                    // also refreshes the saved baseline on the next resolve.
                    boolean premiumFlagChanged = getBoundMediaEntity().hasNonFreeOptionsSet() != resultGroup.hasNonFreeOptionsSet();

                    mSaveResetGroupOnCompositionResolve = currentGroupHasSelectionData;
                    mUpdateLastSavedDataOnCompositionResolve = premiumFlagChanged || currentGroupHasSelectionData;
                    mSavedAs = true;

		            // Rebinds to the resulting group when it is a saved story and rechecks
		            // watermark visibility for it.
		            handleRealtimesSaveAsDidComplete(resultGroup);
                    final boolean playerDismissActionRequestedOnCreatePreference = ConfigManager.getConfig().isPlayerDismissOnCreate()
                        || RealTimesSession.getInstance().getBooleanOption(StoryPlayer.OPTION_EXIT_STORY_EDITOR_AFTER_SAVE, false);
                    if (mUserHasConfirmedIntentionToExit || playerDismissActionRequestedOnCreatePreference) {
                        dismissPlayer();
                    }
                }
                
                break;
            }
            default:
                break;
        }
    }
    /**
     * Defines policy for back key press within current page
     * @return always {@code true}, the back key press is consumed
     */
    boolean onBackKeyPressed() {
        // Spinner groups have nothing to edit, so back leaves at once.
        if (mIsSpecialGroupType) {
            dismissPlayer();
            return true;
        }

        final StoryEditorConfigView configurationController = mStoryEditorConfigView;
        if (configurationController != null) {
            // A config view that closed something consumes the back press; otherwise recording
            // mode asks how to end the recording.
            if (configurationController.close()) {
                return true;
            }
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                handleCancelRecordingAction();
                return true;
            }
        }

        RealTimesGroup g = getBoundMediaEntity();

        // A group with the premium flag set has it saved before leaving.
        if (g.getPremiumFlag()) {
            g.setAndSavePremiumFlag(true);
        }

        // The exit prompt is shown only when the theme differs from the saved baseline and the
        // config asks for it.
        if (hasUnsavedChanges() && ConfigManager.getConfig().showSaveDialogOnBackKeyPress()) {
            showOnExitDialog();
        } else {
            dismissPlayer();
        }

        return true;
    }

    /**
     * Shows the exit prompt offering to save, save as, or exit without saving.
     * 
     * (invoked from main ui thread)
     */
    private void showOnExitDialog() {
        final Prompt prompt = new Prompt();
        prompt.setTitleResource(R.string.realtimes_exitdialog_title);

        RealTimesGroup rtg = getBoundMediaEntity();
        
        // The save choice (37) is offered only for a story that is already saved.
        if (rtg.isSavedStory()) {
            prompt.addChoiceWithValue(
                    rtg.isSavedStory() ? R.string.action_save_story : R.string.action_save_story_to_album,
                    37);
        }

        // Save as (38) is always offered, labelled as a plain save for ad hoc and suggested
        // stories.
        prompt.addChoiceWithValue(
                rtg.isAdHocRtGroup() || rtg.isSuggestedStory() ? R.string.action_save_story :  R.string.action_save_story_as,
                38);
        prompt.addChoiceWithValue(R.string.realtimes_exitdialog_exit_without_saving, 0);

        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            
            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                
                // No choice is selected when the prompt is dismissed without picking one, and then
                // nothing happens.
                final Prompt.Choice choice = prompt.getSelectedChoice();
                if (choice != null) {
                    Integer actionId = (Integer)choice.getValue();
                    onExitOptionSelected(actionId);
                }
            }
        });
    }
    /**
     * Performs the chosen exit action
     * @param actionId - ID of the action to be executed
     */
    private void onExitOptionSelected(int actionId) {
        final MediaActionViewController controller = new MediaActionViewController();
        RealTimesGroup g = getBoundMediaEntity();
        // When scene edits are still unresolved, the snapshot taken before them is saved instead
        // of the bound group.
        if (mLastStableGroup != null) {
            Logger.logDebug("RP-RealTimes", "Using last stable group for save instead of bound group");
            g = mLastStableGroup;
        }
        // Makes onMenuActionDidComplete dismiss the player once the save finishes.
        mUserHasConfirmedIntentionToExit = true;
        controller.updateSelection(new Selection(g), null);
        controller.setDelegate(this);

        switch (actionId) {
            case 37:
                // Save gets the items of newly selected scenes as payload; save as gets none.
                controller.performActionWithPayload(actionId, getNewItems());
                break;
            case 38:
                controller.performActionWithPayload(actionId, null);
                break;
            case 0:
                dismissPlayer();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleNotification(String notification, Object object, Object sender) {
        // Posted notifications only set flags or start a presentation; the flags are consumed by
        // the resume and playback paths.
        switch (notification) {
            // "com.altarel.nm.didConnect" is registered but handled by the default branch.
            case "com.altarel.nm.didDisconnect":
                mIsNetworkDisconnected = true;
                break;
            case "app.screen_orientation_changed":
                if (mUpdateWatermarkPositionRunnable != null) {
                    mUpdateWatermarkPositionRunnable.initDisplay(true);
                }
                break;
            case "featuredtracks.activity.did_finish":
            case "actvitiy.music_picker.did_finish":
                // Both the music picker and the featured tracks screen mark the return so
                // resumePresentationAfterPause restarts playback; a cancel also triggers
                // configAudioTracksDidCancelChange.
                mIsResumedAfterMusicPicker = true;
                break;
            case "featuredtracks.activity.canceled":
            case "activity.music_picker.canceled":
                mIsResumedAfterMusicPicker = true;
                mWasMusicPickerCanceled = true;
                break;
            case "activity.story.edit.scene.did_finish":
                handleStoryEditScenesResult((Intent)object);
                break;
            case "activity.story.edit.scene.canceled":
            default:
                break;
        }
    }

    /**
     * Converts the edited Story from the intent back into a group and starts a new gallery
     * presentation with that group as its only entity.
     */
    private void handleStoryEditScenesResult(Intent intent) {
        final RealTimesGroup editedGroup = RealTimesGroup.fromStoryProxy(
                StoryProxyConverter.fromStory((Story) intent.getSerializableExtra("extras_key_edited_story")));

        final List<MediaEntity> list = new ArrayList<MediaEntity>();
        list.add(editedGroup);

        GalleryViewController.startPresentation(MediaPresentationInfo.getPresentationInfoForEntities(editedGroup, list), mActivity);
    }

    /**
     * Runnable that does nothing once the page is destroyed or the activity is gone
     */
    private abstract class SafeRunnable implements Runnable {
        @Override
        public final void run() {
            // Checked when the runnable runs, not when it is posted.
            if (!mIsPageDestroyed && !ApplicationHolder.getInstance().isActivityGone()) {
                safeRun();
            }
        }

        abstract void safeRun();
    }
    
    @Override
    public boolean surfaceViewOnDoubleTap(MotionEvent e) {
        // Always consumes the double tap; the scaling changes only while the engine is prepared
        // and playing.
        toggleAspectMode();
        return true;
    }

    @Override
    public void realTimesGroupDidUpdateProgress(RealTimesGroup group, int stage, float progress) {
        // Stage is ignored; the fraction is shown as a whole percentage, e.g. 0.5 shows "50%".
        ApplicationHolder.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                if (StoryEditor.this.getRootView() != null) {
                    mFadingProgressBar.setText((int)(progress * 100.0F) + "%");
                }
            }
        });
    }

    /**
     * Returns true when the request, a prepared engine and a player all exist and the root view is
     * still there; play itself is called later by mStartPlaybackRunnable, which
     * dismissProgress(true) posts.
     */
    private boolean startVideoIfNeeded() {
        if (mIsPlaybackRequested && mIsPlaybackReady && mCompositionPlayer != null) {
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                hideRecordingPausedOverlay();
            }

            View rootView = getRootView();
            if (rootView != null) {
                dismissProgress(true);
                hidePlaybackCompletionOverlay();
                hideStartupOverlay();
                
                setKeepScreenOn(true);

                return true;
            }
        }

        return false;
    }

    @Override
    public void doFrame(long timestamp) {
        if (mCompositionPlayer != null) {
            // Renders one frame per vsync; the field is read again afterwards and, when it is
            // null, no new callback is posted, which ends the frame loop.
            mCompositionPlayer.renderFrame(timestamp);
            if (mCompositionPlayer != null) {
                // Timestamps are nanoseconds, so 100000000 is 100 ms.
                if (mCompositionPlayer.isPlaying() && (timestamp - mLastSeekBarUpdate) > 100000000L) {
                    mLastSeekBarUpdate = timestamp;
                }
                // Choreographer callbacks fire once, so each frame posts the next one.
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        
        // Applied now only while a player is playing; otherwise mStartPlaybackRunnable applies it
        // before the next play.
        if (mCompositionPlayer != null && mIsPlaybackReady && !mIsPlaybackStopped) {
            setNewSurfaceSize();
        } else {
            mResetSurfaceSizeBeforePlayback = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;

        // A player is built only when a composition exists and playback mode is active; recording
        // mode builds its own player in resetEngineForRecordingMode.
        if(mComposition != null && mPlayerMode == PlayerMode.PLAYING) {
            initCompositionPlayer();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // EGL state is dropped too, so the next surface gets a fresh EGL context.
        doEngineCleanup(true, false);
    }

    /**
     * Pauses playback and remembers the current position and whether playback was running.
     */
    void pausePresentation() {
        // Repeated calls are ignored until resumePresentationAfterPause runs.
        if (mIsPresentationPaused) {
            return;
        }
        mIsPresentationPaused = true;
        mIsUserRequestedPause = false;
        
        if (mIsPlaybackReady && mCompositionPlayer != null) {
            // Remembered so that the resume paths and onSeekComplete know whether to play again.
            mWasPlayingPriorToSeek = mStoryEditorControlsView.getPlaybackState() == PlaybackState.PLAYING;

            if(mWasPlayingPriorToSeek) {
                mCompositionPlayer.pause();
            }

            if (mComposition != null) {
                // Restored by onPlaybackStarted; a paused player refreshes its frame so the
                // current picture stays visible.
                mOnSuspendPosition = mCompositionPlayer.getCurrentPosition();

                if (!mWasPlayingPriorToSeek) {
                    mCompositionPlayer.refreshFrame();
                }
                
            }
            
            // In recording mode the screen stays on and only the button animation stops.
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                if (mStoryEditorControlsView != null) {
                    mStoryEditorControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
                }
            } else {
                setKeepScreenOn(false);
            }
        }
    }
    /**
     * Hides the player and releases the playback engine (or cancels the recording).
     */
    void suspendPresentation() {
        // Repeated calls are ignored until resumePresentationAfterSuspend runs.
        if (mIsSuspended) {
            return;
        }
        
        if (mPlayerSurfaceView != null) {
            mPlayerSurfaceView.setVisibility(View.GONE);
        }
        
        mIsSuspended = true;
        mIsSeekToPositionIssued = false;
        mShouldRestartPlaybackOnStop = false;
        // Closes any open configuration panel before the engine goes away.
        mStoryEditorConfigView.close();

        // Playing mode releases the engine and marks it stopped; recording mode abandons the
        // recording and restores the previous narration.
        if (mPlayerMode == PlayerMode.PLAYING) {
            if (mIsPlaybackReady && mCompositionPlayer != null && mComposition != null) {
                doEngineCleanup(false, false);
            }
            resetEngineForCleanStart(false);
        } else {
            resetEngineForCanceledRecording();
        }
    }

    @Override
    public void onLastFrameSaved(final Bitmap bitmap) {
        // The bitmap is copied before it is shown on the overlay; a null bitmap clears the
        // artwork.
        setArtworkImage(bitmap != null ? Bitmap.createBitmap(bitmap) : null);
    }
    /**
     * Restores the presentation after {@link #pausePresentation()}, including the return from the music picker.
     */
    void resumePresentationAfterPause() {
        
        // Only a preceding pausePresentation is undone.
        if (!mIsPresentationPaused) {
            return;
        }
        mIsPresentationPaused = false;

        if (mPlayerSurfaceView != null) {
            mPlayerSurfaceView.setVisibility(View.VISIBLE);
        }
        
        // The next onPlaybackStarted uses TOGGLE instead of auto hiding the overlay.
        mSkipAutoHideOverlayMode = true;
        if (mIsResumedAfterMusicPicker) {
            // set up this flag to start playback after audio track is selected
            mIsResumedAfterMusicPicker = false;
            mWasPlayingPriorToSeek = true;
            // After a cancelled picker the player is rebuilt if EGL is ready, and playback resumes
            // unless it was paused before editing.
            if (mWasMusicPickerCanceled) {
                mWasMusicPickerCanceled = false;
                if (mIsEglInitComplete) {
                    initCompositionPlayer();
                }
                configAudioTracksDidCancelChange();
            }
         } else if (mIsPlaybackCompleted) {
             mStoryEditorOverlayView.showPlaybackCompletionOverlay();
                        
        } else if (mShouldConsumeAutoStartMode) {
            
            mStoryEditorOverlayView.showStartupOverlay();
        } else {
            if (GalleryViewController.isActiveDialog()) {
                initPlayback();
            }
        }
    }
    /**
     * Restores the presentation after {@link #suspendPresentation()}.
     */
    void resumePresentationAfterSuspend() {
        
        if (!mIsSuspended) {
            return;
        }
        mIsSuspended = false;
        
        // The progress spinner is hidden without enabling the controls.
        dismissProgress(false);
        
        mSkipAutoHideOverlayMode = true;
        
        // The return from the music picker is handled by resumePresentationAfterPause.
        if (mIsResumedAfterMusicPicker) {
            return;
        }
        
        // Suspension dropped the engine; with no composition left, preparation starts over.
        if (mPlayerMode == PlayerMode.PLAYING && mComposition == null) {
            startCompositionInitialization();
        }
    }
    /** 
     * @return Theme object from current asset 
     */
    protected Theme getTheme() {
        // Assumes a bound group.
        RealTimesGroup rtg = getBoundMediaEntity();
        return rtg.getTheme();
    }
    
    /**
     * Restores the play/pause state that was active before editing
     */
    private void restartPlayerAfterReleaseIfNeeded() {
        
        // Playback that had finished stays on the completion overlay.
        if(mIsPlaybackCompleted) {
            return;
        } else {
            // restore play/pause state to be as it was before
            if(!mWasPausedBeforeEdit) {
                // Resumes, or rebuilds the composition if the engine is gone, after the config
                // delay.
                getRootView().postDelayed(mDoPlayRunnable, CONFIG_APPLY_DELAY);
            } else {
                // When playback was paused but the engine was released, it is rebuilt right away
                // and initPlayback runs; without a play request pending it does not start playing.
                if(!mIsPlaybackReady) {
                    // if the engine was released, init it
                    getRootView().postDelayed(new SafeRunnable() {
                        
                        @Override
                        void safeRun() {
                            initCompositionPlayer();
                            initPlayback();
                        }
                    }, 0);
                }
            }
        }
    }
    /**
     * Utility method as per default cleansing policy
     */
    private void doEngineCleanup(boolean releaseEGL, boolean clearListeners) {
        doEngineCleanup(releaseEGL, clearListeners, false);
    }
    /**
     * Playback engine cleanup procedure.
     *
     * @param releaseEGL - indicates if EGL state is to be dropped
     * @param clearListeners - indicates if engine listeners are to be released
     * @param forRestart - indicates if engine cleanup is performed before a restart
     */
    private void doEngineCleanup(boolean releaseEGL, boolean clearListeners, boolean forRestart) {
        synchronized (mLock) {
            // The engine is marked unprepared before anything is released, so callers stop using
            // the player.
            mIsPlaybackReady = false;

            // Dropping the holder and EGL core makes initEgl rebuild the context on the next
            // surface.
            if (releaseEGL) {
                mSurfaceHolder = null;
                mIsEglInitComplete = false;
                mEglCore = null;
            }

            if (mCompositionPlayer != null) {
                
                // The frame loop stops before the player stops rendering and is released, so
                // doFrame no longer reaches it.
                Choreographer.getInstance().removeFrameCallback(StoryEditor.this);
                mCompositionPlayer.stopRendering(releaseEGL);
                mCompositionPlayer.release();
                // Before a restart the released player is reset; listener removal only happens
                // when asked.
                if (forRestart) {
                    mCompositionPlayer.resetForRestart();
                }
                if (clearListeners) {
                    mCompositionPlayer.setListener((CompositionPlayerListener)null);
                    mCompositionPlayer.setCallback((CompositionPlayerCallback)null);
                    mCompositionPlayer.setDelegate((CompositionPlayerDelegate)null);
                    mCompositionPlayer.setClient((CompositionPlayerClient)null);
                    mCompositionPlayer.setObserver((CompositionPlayerObserver)null);
                }
                // A new player must be created by initCompositionPlayer afterwards.
                mCompositionPlayer = null;

            }
        }
    }
    /**
     * Switches the playback engine to {@code VOICE_RECORDING} mode.
     */
    private void resetEngineForRecordingMode() {
        // Any earlier narration file of the group is deleted before recording starts.
        getBoundMediaEntity().deleteAssociatedVoiceNarrationFile();
        
        saveThemeSettings();
        hideOverlay();
        mStoryEditorHeaderView.setRecorderModeEnabled(true);
        setCurrentMode(PlayerMode.VOICE_RECORDING);
        mStoryEditorConfigView.close();
        mStoryEditorHeaderView.setCommitRecordingButtonEnabled(false);
        // The overlay stays LOCKED for the whole recording.
        setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
        
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
        }

        synchronized (mLock) {
            mIsRecordingIntroDone = false;
            mIsNetworkDisconnected = false;
            mIsSeekToPositionIssued = false;

            // Needs a composition and mRecordingAudioItem, which
            // configRequestVoiceNarrationAudioTrack creates; the narration URL is added so the new
            // player records into it.
            mComposition.addNarration(mRecordingAudioItem.getAssetUrl());

            if (mCompositionPlayer != null) {
                // The restart flag is cleared after stop so onPlaybackStopped does not start
                // normal playback; the old player is released with listeners removed and reset for
                // restart.
                mCompositionPlayer.stop();
                mShouldRestartPlaybackOnStop = false;
                doEngineCleanup(false, true, true);
            }

            // The new player reports onPrepared, which in recording mode starts the countdown 500
            // ms later.
            initCompositionPlayer();  
                
            showCountdownOverlay();
        }
    }
    private void setOverlayMode(final StoryEditorOverlayController.Mode mode) {
        if (mIsPageDestroyed) {
            return;
        }
        // Posted so that the mode change runs on the UI thread after current work.
        mRootView.post(new Runnable() {

            @Override
            public void run() {
                if (!mIsPageDestroyed) {
                    // the page may have been destroyed while the overlay transition was queued
                    mStoryEditorOverlayController.setOverlayMode(mode);
                }
            }
        });
    }
    /**
     * Leaves recording mode and restores the previous narration state
     */
    private void resetEngineForCanceledRecording() {
        
        mStoryEditorOverlayView.resetCountDownTimer();
        mStoryEditorHeaderView.setRecorderModeEnabled(false);
        setCurrentMode(PlayerMode.PLAYING);
        hideOverlay();
        if(mComposition != null) {
            // The composition's previous narration is restored and the theme's narration cleared
            // before the composition is rebuilt.
            mComposition.restoreNarration();
        }
        getTheme().clearVoiceNarration();
        resetEngineForCompositionChange();
    }
    /**
     * Releases the engine after playback completed and shows the completion overlay
     */
    private void resetEngineForRestart() {
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
        }

        // Only a still existing player is released; completion leaves the flags marking a finished
        // playback.
        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
        }
        mIsNetworkDisconnected = false;
        // requestPlaybackInternal sees the completion overlay and re-creates the player on the
        // next play.
        mIsPlaybackCompleted = true;
        
        showPlaybackCompletionOverlay();
        showPostRollPopupIfNeeded();
    }
    /**
     * Shows the post roll prompt if the configuration provides one.
     */
    private void showPostRollPopupIfNeeded() {
        final PostrollPopupInfo ppi = ConfigManager.getConfig().getPostrollPopupInfo(mActivity);
        if (ppi != null) {
            AlertViewController.show(ppi.getTitle(), ppi.getMessage(), ppi.getConfirmActionText(),
                    ppi.getCancelActionText(), new ViewController.PresentationCompletionHandler() {

                @Override
                public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                    try {
                        // Result 1 runs the confirm action and 0 the cancel action; the player is
                        // dismissed after either, and exceptions from the actions are swallowed.
                        if (result == 1) {
                            Runnable r = ppi.getConfirmActionRunnable();
                            if (r != null) {
                                r.run();
                            }
                        } else if (result == 0){
                            Runnable r = ppi.getCancelActionRunnable();
                            if (r != null) {
                                r.run();
                            }
                        }
                        dismissPlayer();
                    }  catch (Exception e) {
                        // ignore.. prevent crash
                    }
                }
            });
        }

    }
    /**
     * Stops and releases the engine.
     *
     * @param initComposition - {@code true} if the composition player is to be initialized again
     */
    private void resetEngineForCleanStart(boolean initComposition) {
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
        }

        mIsNetworkDisconnected = false;
        showProgress(false);
        
        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);

            // A new player is created only when one existed before and the caller asked for it.
            if (initComposition) {
                initCompositionPlayer();
            }
        }
    }
    /**
     * Cleanup before switching to disconnect state
     */
    private void resetEngineForDisconnectedState() {
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
        }
        
        // With autostart pending the startup overlay replaces the progress spinner.
        if(mShouldConsumeAutoStartMode) {
            showStartupOverlay();
        }
        else {
            dismissProgress(false);
        }
        
        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
        }
        // Makes the next initPlayback restart composition initialization instead of playing.
        mIsNetworkDisconnected = true;
        setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
    }

    /**
     * Drops the current composition and restarts preparation after the Story configuration changed.
     */
    public void resetEngineForCompositionChange() {
        
        // Every rebuild counts as one more play in the creator event.
        mVideoPlayCount++;
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
            setControlsEnabled(false);
        }

        synchronized (mLock) {
            mIsNetworkDisconnected = false;
            mIsSeekToPositionIssued = false;
            // Composition, recording item and both saved positions are dropped, so the rebuilt
            // composition starts from the beginning.
            mComposition = null;
            mRecordingAudioItem = null;
            mOnReleaseResourcesPosition = POSITION_UNINITIALIZED;
            mOnSuspendPosition = POSITION_UNINITIALIZED;

            // With a player, the restart happens in onPlaybackStopped, which sees
            // mShouldRestartPlaybackOnStop; without one, playback is requested and initialization
            // restarts directly.
            if (mCompositionPlayer != null) {
                mShouldRestartPlaybackOnStop = true;
                doEngineCleanup(false, false);
            } else {
                initPlayback();
                startCompositionInitialization();
            }

            hidePlaybackCompletionOverlay();
            
            showProgress(true);
        }
    }
    
    /**
     * Builds the message telling how long the video optimization is estimated to take.
     */
    @SuppressLint("DefaultLocale")
    private String getOptimisingVideoMessage(long durationSeconds) {
        // Examples: 45 gives "45" seconds, 60 gives one minute, 125 gives ceil(2.08) = 3 minutes,
        // 3600 gives one hour and 5400 gives "1.5" hours.
        Resources r = getResources();
        String est;
        int baseId;

        if (durationSeconds < SECONDS_IN_MINUTE) {
            baseId = R.string.unit_seconds;
            est = Long.toString(durationSeconds);
        } else if (durationSeconds == SECONDS_IN_MINUTE) {
            baseId = R.string.unit_minute;
            est = r.getString(R.string.value_one);
        } else if (durationSeconds < SECONDS_IN_HOUR) {
            baseId = R.string.unit_minutes;

            int minutes = (int)Math.ceil(durationSeconds / (float)SECONDS_IN_MINUTE);
            est = Integer.toString(minutes);
        } else if (durationSeconds == SECONDS_IN_HOUR) {
            baseId = R.string.unit_hour;
            est = r.getString(R.string.value_one);
        } else {
            baseId = R.string.unit_hours;

            est = String.format("%.1f", durationSeconds / (float) SECONDS_IN_HOUR);
        }

        String unit = r.getString(baseId);
        
        return r.getString(R.string.realtimes_incomplete_story_with_estimate, est, unit);
    }

    /**
     * Prepares the EGL environment on the current surface.
     */
    private void initEgl() {
    	synchronized (mLock) {
    		if (mIsSpecialGroupType) {
    			return;
    		}
    		if (!mIsEglInitComplete && mSurfaceHolder != null) {
    			
    			mEglCore = new EglCore(null, 3);
    			// The window surface wraps the current SurfaceHolder's surface and is made current
    			// on this thread before GL state is set.
    			mDisplaySurface = new EglWindowSurface(mEglCore, mSurfaceHolder.getSurface(), true, false);
    			mDisplaySurface.makeCurrent(false);
    			// Depth testing and face culling are turned off for 2D frame drawing.
    			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    			GLES20.glDisable(GLES20.GL_CULL_FACE);
    			EglCore.checkGlError("Main Activity EGL check");
    			mIsEglInitComplete = true;
    		}
		}
    }

    private void initCompositionPlayer() {
        // Read outside mLock; a gone activity or a spinner group builds no player.
        boolean isActivityGone = ApplicationHolder.getInstance().isActivityGone();
        synchronized (mLock) {
            if (!mIsSpecialGroupType && !isActivityGone) {
                // A player is built only when none exists and a composition is resolved.
                if (mCompositionPlayer == null && mComposition != null) {
                    if (!mIsEglInitComplete) {
                        initEgl();
                    }

                    // Without a surface EGL cannot start; surfaceCreated calls this again once one
                    // exists.
                    if (!mIsEglInitComplete) {
                        Logger.logWarning("RP-RealTimes", "InitCompositionPlayer skipping init since EGL init is not complete!");
                        return;
                    }

                    mCompositionPlayer = new CompositionPlayer(mDisplaySurface, mComposition, mActivity);

                    // This editor takes all five player roles; doEngineCleanup or
                    // resetEngineForResourceRelease clear them.
                    mCompositionPlayer.setDelegate((CompositionPlayerDelegate)StoryEditor.this);
                    mCompositionPlayer.setClient((CompositionPlayerClient)StoryEditor.this);
                    mCompositionPlayer.setWakeLock(mWakeLock);
                    mCompositionPlayer.setCallback((CompositionPlayerCallback)StoryEditor.this);
                    mCompositionPlayer.setListener((CompositionPlayerListener)StoryEditor.this);
                    mCompositionPlayer.setObserver(StoryEditor.this);

                    // Starts the frame loop that doFrame keeps going.
                    Choreographer.getInstance().postFrameCallback(StoryEditor.this);
                }
            }
        }
    }

    /**
     * Asks the bound group for a playable composition, counting pending requests so only the last
     * one to finish builds the engine.
     */
    private void requestResolvePlayableComposition() {
        if (mIsSpecialGroupType) {
            return;
        }

        setKeepScreenOn(true);
        // Image caches are cleared before composition building.
        ImageManager.getInstance().clearMemory();

        RealTimesGroup rtg;
        synchronized (mLock) {

            rtg = getBoundMediaEntity();
            if (rtg == null) {
                return;
            }

            // handleCompositionDidResolved builds an engine only when this count is back to 0, so
            // overlapping requests let only the last answer through.
            mCompositionResolveRequestCnt++;
        }
        rtg.resolvePlayableComposition(StoryEditor.this, new RealTimesGroup.CompletionHandler() {

            @Override
            public void realTimesGroupDidResolvePlayableComposition(final RealTimesGroup group,
                    final Composition composition,
                    final Throwable error) {
                
                // Waits on mLock in 10 ms steps, releasing it each time, until the track preparer
                // lowers mIsLoadingAudioTracks, so the track lists are complete before the UI uses
                // them.
                synchronized (mLock) {
                    // wait until the audio tracks are prepared
                    while (mIsLoadingAudioTracks) {
                        try {
                            mLock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    --mCompositionResolveRequestCnt;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        
                        // After a save as without selection data, the resolved group is saved in
                        // the background and any failure is ignored.
                        if (mSaveResetGroupOnCompositionResolve) {
                            mSaveResetGroupOnCompositionResolve = false;
                            
                            try {
                                MediaLibrary.getInstance().saveEntityAsync(group, null);
                            } catch (Exception e) {
                                // no-op
                            }
                        }
                        
                        // The page was destroyed or unbound meanwhile.
                        if (getBoundMediaEntity() == null) {
                            return;
                        }

                        if (mUpdateLastSavedDataOnCompositionResolve) {
                            updateLastSavedData(group);
                            mUpdateLastSavedDataOnCompositionResolve = false;
                        }

                        // On the first resolve the group may be stored in the session, and for
                        // ordinary groups the resolved theme becomes the saved baseline; ad hoc
                        // groups, or any group when account type checking is enforced, continue
                        // only with a composition.
                        if(mIsInitialResolve) {
                            if (ConfigManager.getConfig().keepTrackOfInitiallyResolvedRtGroup()) {
                                RealTimesSession.getInstance().setGroup(group);
                            }

                            if(group.isAdHocRtGroup() || ConfigManager.getConfig().enforceAccountTypeChecking()) {
                                if(composition != null) {
                                    handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                                }
                            } else {
                                updateLastSavedData(group);
                                handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                            }
                            mIsInitialResolve = false;
                        } else {
                            handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                        }
                    }
                });
            }
        }, mActivity);
    }
    /**
     * Warns the user about missing scenes before handling the resolved composition
     */
    private void handlePostResolveCompositionAvailabilityCheck(final RealTimesGroup group,
            final Composition composition,
            final Throwable error) {
        // A composition that is not enabled first shows the missing scenes alert; the result is
        // handled after the alert closes.
        if (composition != null && !composition.isEnabled()) {
            AlertViewController.show(R.string.realtimes_missing_scenes_title, R.string.realtimes_missing_scenes_message, R.string.ok, new ViewController.PresentationCompletionHandler() {
                
                @Override
                public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                    handleCompositionDidResolved(group, composition, error);
                }
            });
        } else {
            handleCompositionDidResolved(group, composition, error);
        }
    }
    /**
     * Performs actions to be run after composition resolve routine completion
     */
    private void handleCompositionDidResolved(RealTimesGroup group, Composition composition, Throwable error) {
        // An engine is built only for the last pending request, while not suspended or destroyed,
        // for the still bound group and a live activity.
        boolean shouldCreateEngine;
        synchronized (mLock) {
            shouldCreateEngine = mCompositionResolveRequestCnt == 0;
        }

        if (shouldCreateEngine && !mIsSuspended && !isPageDestroyed() && isPageBoundToMediaEntity(group)
                && !ApplicationHolder.getInstance().isActivityGone()) {

            String title = composeTextForHeaderTitle();
            mStoryEditorHeaderView.setTitle(title);
            
            // The prepared track lists and selected index reach the config view even when
            // resolving failed.
            mStoryEditorConfigView.setAudioTracks(mAvailableTracks, mSelectedAudioTrackPosition);
            if (composition == null || error != null) {
                // A cancellation is only logged and does not set the error state.
                if (error != null && error instanceof CancellationException) {
                    Logger.logWarning("RP-RealTimes", "Composition preparation was cancelled");
                } else {
                    synchronized (mLock) {
                        mIsErrorState = true;
                    }
                }

                if (mIsErrorState) {
                    // Error mapping: TranscodingException gives -2008, ACMCloudException with a
                    // composition gives the dismissable -2009, NotEnoughStorageException gives
                    // -2010, anything else -2006; onError picks the message for each code.
                    MediaProducerWrapper wrapper = new MediaProducerWrapper(mCompositionPlayer);

                    if (error != null && error instanceof TranscodingException) {
                        onError(wrapper, -2008, -1L);
                    } else if (error != null && error instanceof ACMCloudException && composition != null) {
                        error.getCause();
                        onDismissableError(composition, wrapper, -2009, -1L);
                    } else if (error != null && error instanceof NotEnoughStorageException) {
                        onError(wrapper, -2010, -1L);
                    } else {
                        onError(wrapper, -2006, -1L);
                    }

                    resetEngineForCleanStart(false);
                    return;
                }
            }

            // Success: the theme is not cancelled, the error state clears, the stable snapshot is
            // dropped and the player is built.
            getTheme().setCancelled(false);
            synchronized (mLock) {
                mIsErrorState = false;
            }
            mComposition = composition;
            Logger.logDebug("RP-RealTimes", "Bound group reached stable state (composition generation complete)");
            mLastStableGroup = null;
            mIsNetworkDisconnected = false;
            initCompositionPlayer();
        } else {
            Logger.logDebug("RP-RealTimes", "Skipping handleCompositionDidResolved: cnt: " + mCompositionResolveRequestCnt + " susp: " + mIsSuspended);
        }
    }

    /**
     * Invoked when the recording countdown finished; starts recording playback
     */
    void onRecordingCountdown() {
        // The commit button is enabled on the UI thread; the countdown callback may come from
        // elsewhere.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mStoryEditorHeaderView.setCommitRecordingButtonEnabled(true);
            }
        });

        // Recording playback starts once the intro is marked done, which also enables the pause
        // and start clicks.
        mIsRecordingIntroDone = true;
        initPlayback();
    }

    /**
     * Requests playback start.
     *
     * @return true if playback was started
     */
    private boolean initPlayback() {
        // Ignored while the user drags the seek bar.
        if (mIsUserSeeking) {
            return false;
        }

        setKeepScreenOn(true);

        // A new request clears the completed state; the play itself waits for startVideoIfNeeded.
        mIsPlaybackCompleted = false;
        mIsPlaybackRequested = true;
        ImageManager.getInstance().clearMemory();

        // After a disconnect the whole preparation restarts instead.
        if (mIsNetworkDisconnected) {
            startCompositionInitialization();
            return false;
        } else {
            showProgress(true);
            // With no engine ready the request stays pending and onPrepared starts playback later;
            // the screen may turn off meanwhile.
            boolean isPlaying = startVideoIfNeeded();
            if (!isPlaying) {
                setKeepScreenOn(false);
            }
            return isPlaying;
        }
    }

    /**
     * Posts the change to the UI thread and skips it once the root view is gone.
     */
    private void setKeepScreenOn(final boolean keepScreenOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View rootView = getRootView();
                if (rootView != null) {
                    Logger.logDebug("RP-RealTimes", "Screen Keep On -> " + keepScreenOn);
                    rootView.setKeepScreenOn(keepScreenOn);
                }
            }
        });
    }

    /**
     * Requests playback pause.
     * 
     * @return {@code true} if pause operation was requested, {@code false} otherwise
     */
    private boolean requestPause(boolean userRequested) {
        // Pauses only a requested, prepared playback outside seeking, and clears the request so
        // startVideoIfNeeded does not restart it.
        if (!mIsUserSeeking && mIsPlaybackRequested && mIsPlaybackReady && mCompositionPlayer != null) {
            mIsUserRequestedPause = userRequested;
            mIsPlaybackRequested = false;
            mCompositionPlayer.pause();
            if(mPlayerMode == PlayerMode.VOICE_RECORDING) {
                // Recording shows its paused overlay only for a user pause; normal mode lets the
                // screen turn off.
                if (mIsUserRequestedPause) {
                    showRecordingPausedOverlay();
                }
                if (mStoryEditorControlsView != null) {
                    mStoryEditorControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
                }
            } else {
                setKeepScreenOn(false);
            }
            
            return true;
        }
        
        return false;
    }

    /**
     * Prompts for cancel action. Provides user with several choices
     */
    void handleCancelRecordingAction() {
        
        // The countdown is paused while the prompt is open.
        if(!mIsRecordingIntroDone) {
            mStoryEditorOverlayView.pauseTimer();
        }
        
        ExitNarrationPrompt exitNarrationPrompt = new ExitNarrationPrompt(mIsRecordingIntroDone);
        exitNarrationPrompt.setListener(new ExitNarrationPrompt.ExitListener() {
            
            @Override
            public void handleExitNarrationRecordingPromptSelection(int index) {
                // Choice 0 abandons the recording, choice 1 commits it, and any other result
                // resumes a paused countdown.
                switch (index) {
                    case 0:
                        resetEngineForCanceledRecording();
                        break;
                    case 1:
                        handleCommitRecordingAction();
                        break;
                    default:
                        if(!mIsRecordingIntroDone) {
                            mStoryEditorOverlayView.resumeTimer();
                        }
                        break;
                }
            }
        });
    }
    /**
     * Saves the current recording in the background, then switches back to playing mode.
     */
    void handleCommitRecordingAction() {
    	if(mStoryEditorHeaderView != null) {
    		mStoryEditorHeaderView.setCommitRecordingButtonEnabled(false);
    	}
        // A commit is ignored while an earlier one is still saving.
        if (mSaveRecordingAsyncTask == null) {
            showProgress(false);

            // The recording is saved off the UI thread; afterwards the UI runnable switches back
            // to playing mode, stores the narration gpid in the theme, saves it and rebuilds the
            // composition.
            mSaveRecordingAsyncTask = new HelperAsyncTask(new Runnable() {

                @Override
                public void run() {
                    if (mCompositionPlayer != null) {
                        mCompositionPlayer.saveRecording();
                    }
                }
            }, new Runnable() {
                
                @Override
                public void run() {
                    
                    mStoryEditorOverlayView.resetCountDownTimer();
                    
                    mStoryEditorHeaderView.setRecorderModeEnabled(false);
                    setCurrentMode(PlayerMode.PLAYING);
                    mStoryEditorOverlayView.hide();
                    getBoundMediaEntity().getTheme().setVoiceNarrationGpid(mRecordingAudioItem.getGlobalPersistentID());
                    saveThemeSettings();
                    resetEngineForCompositionChange();
                    // Cleared last, so dialogDidDeactivated restarts playback only after the
                    // rebuild has been started.
                    mSaveRecordingAsyncTask = null;
                }
            });
            mSaveRecordingAsyncTask.execute();
        }
    }

    void handleResumeRecordingAction() {
        requestPlaybackInternal();
    }

    void handleRecordAgainAction() {
        resetEngineForRecordingMode();
    }

    /**
     * (invoked from main ui thread)
     */
    void handlePlaybackAction() {

        final boolean isErrorState;

        // Read under mLock since the resolve callback writes it.
        synchronized (mLock) {
            isErrorState = mIsErrorState;
        }

        if (isErrorState) {
            startMediaUrlResolving(getBoundMediaEntity());
        } else {
            initPlayback();
        }
    }

    private void handleShareAction() {
        performShareAction();
    }

    void onSaveAction() {
        // Saved stories are saved in place when the config allows it; all others go through save
        // as.
        if (getBoundMediaEntity().isSavedStory() && ConfigManager.getConfig().canSaveStoryToLocalDb()) {
            performSaveAction();
        } else {
            performSaveAsAction();
        }
    }

    /**
     * @precondition assumed that bound {@link RealTimesGroup} is a non-null one
     */
    private void performShareAction() {
        MediaActionViewController controller = new MediaActionViewController();
        controller.updateSelection(new Selection(getBoundMediaEntity()), null);
        controller.performAction(1);
    }

    /**
     * @precondition assumed that bound {@link RealTimesGroup} is non-null one
     */
    private void performSaveAsAction() {
        final MediaActionViewController controller = new MediaActionViewController();
        controller.setDelegate(this);
        controller.updateSelection(new Selection(getBoundMediaEntity()), null);
        // The completion toast shows only when export is allowed and the session option, true by
        // default, permits it.
        boolean shouldShowToast = ConfigManager.getConfig().isExportAllowed()
                && RealTimesSession.getInstance().getBooleanOption(StoryPlayer.OPTION_SHOW_TOAST_AFTER_STORY_SAVE, true);
        controller.setShowsCompletionToast(shouldShowToast);    
        controller.performAction(38);
    }

    /**
     * @precondition assumed that bound {@link RealTimesGroup} is non-null one
     */
    private void performSaveAction() {
        final MediaActionViewController controller = new MediaActionViewController();
        controller.setDelegate(this);
        controller.updateSelection(new Selection(getBoundMediaEntity()), null);
        boolean shouldShowToast = ConfigManager.getConfig().isExportAllowed()
                && RealTimesSession.getInstance().getBooleanOption(StoryPlayer.OPTION_SHOW_TOAST_AFTER_STORY_SAVE, true);
        controller.setShowsCompletionToast(shouldShowToast);    
        controller.performAction(37);
    }
    /**
     * (invoked from main ui thread)
     */
    void handleShareButton() {
        handleShareAction();
    }

    /**
     * Adapts GUI to current surface specs
     */
    private void setNewSurfaceSize() {
        // Needs an existing player; callers check for it. The player returns the scaling actually
        // used.
        mScaleMode = mCompositionPlayer.setSurfaceSize(mScaleMode, mSurfaceWidth, mSurfaceHeight, 0, 0, 1.f);
    }

    /**
     * Switches between the available scaling modes <br/>
     * (invoked from main ui thread)
     */
    private void toggleAspectMode() {
        // Only acts on a prepared, running player.
        if (mCompositionPlayer != null && mIsPlaybackReady && !mIsPlaybackStopped) {
            mScaleMode = mCompositionPlayer.toggleScaling();
        }
    }

    /**
     * Closes the configuration view if open, otherwise toggles the overlay.
     * 
     * (invoked from main ui thread)
     */
    private void handleSingleTap() {
        
        if(mIsSpecialGroupType) {
            return;
        }
        
        if (mPlayerMode == PlayerMode.PLAYING) {
            // A tap closes an open configuration panel first; only when nothing closed does it
            // toggle the overlay.
            if (!mStoryEditorConfigView.close()) {
                toggleOverlay();
            }
        }
    }

    /**
     * (invoked from main ui thread)
     * @param e - double tap event reference
     */
    private void handleDoubleTap(MotionEvent e) {
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleAspectMode();
        }
    }

    /**
     * Rebinds to the saved group if needed and updates the watermark.<br/>
     * (invoked from main ui thread)
     * @param resultGroup - saved group
     */
    private void handleRealtimesSaveAsDidComplete(RealTimesGroup resultGroup) {
        if (resultGroup != null) {
        	// Only a saved story becomes the bound group; the watermark is rechecked for any
        	// result.
        	if (resultGroup.isSavedStory()) {
        		setBoundMediaEntity(resultGroup);
        	}
        	checkWatermarkVisibility(resultGroup);
        }
    }

    /**
     * Handles click on watermark: pauses playback and displays watermark removal popup.<br/>
     * (invoked from main ui thread)
     */
    private void handleWatermarkClick() {

        // Passes false, so the alert for premium users is shown.
        requestPause(false);
        showRemoveWatermarkAlert(false);
    }

    /**
     * (invoked from main ui thread)
     */
    private void showRemoveWatermarkAlert(final boolean isFreeUser) {
        if (isFreeUser) {
            showRemoveWatermarkAlertForFreeUser();
        } else {
            showRemoveWatermarkAlertForPremiumUser();
        }
    }

    /**
     * (invoked from main ui thread)
     */
    private void showRemoveWatermarkAlertForPremiumUser() {

        ArrayList<AlertViewController.CheckItem> items = new ArrayList<AlertViewController.CheckItem>();
        AlertViewController.CheckItem item1 = new AlertViewController.CheckItem(R.string.this_time_only, false);
        AlertViewController.CheckItem item2 = new AlertViewController.CheckItem(R.string.every_time, false);
        item1.setLines(1);
        item2.setLines(1);
        items.add(item1);
        items.add(item2);

        Resources resources = getResources();
        final AlertViewController prompt = new AlertViewController();
        prompt.setTitle(resources.getString(R.string.remove_watermark));
        prompt.setButtonLabel(resources.getString(R.string.dialog_button_cancel), 0);
        prompt.setItems(items);
        prompt.setDismissOnSelect(true);
        prompt.setCheckStyle(0);

        prompt.showModal(new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result) {

                // item results are offset by 1000
                switch (result - 1000) {
                    case 1: // remove watermark every time
                        getBoundMediaEntity().getTheme().setHasWatermark(false);
                        AppConfig.putBoolean("useWatermark", false);
                        // falls through
                    case 0: // remove watermark this time only
                        getTheme().setPreviewMode(true);
                        disableWatermarkOverlay();
                        break;
                    default:
                        break;
                }
                
                // Playback resumes, or is rebuilt, whatever was chosen.
                resumePlaybackAfterWatermarkCompletion();
            }
        });
    }


    /**
     * (invoked from main ui thread)
     */
    private void showRemoveWatermarkAlertForFreeUser() {
        Resources resources = getResources();

        AlertViewController prompt = new AlertViewController();

        prompt.setTitle(resources.getString(R.string.remove_watermark));
        prompt.setMessage(resources.getString(R.string.remove_wm_msg_free_user));
        prompt.setButtonLabel(resources.getString(R.string.dialog_button_remove), 1);
        prompt.setButtonLabel(resources.getString(R.string.dialog_button_cancel), 0);
        prompt.setCheckStyle(0);

        prompt.showModal(new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result) {

                // Result 1 is the remove button; it turns the watermark off in the theme only.
                if (result == 1) {
                    getBoundMediaEntity().getTheme().setHasWatermark(false);
                    disableWatermarkOverlay();
                }
                resumePlaybackAfterWatermarkCompletion();
            }
        });
    }

    /**
     * Resumes a prepared engine, otherwise rebuilds the composition.
     */
    private void resumePlaybackAfterWatermarkCompletion() {
        if (mIsPlaybackReady) {
            requestPlaybackInternal();
        } else {
            resetEngineForCompositionChange();
        }
    }

    /**
     * (invoked from main ui thread)
     * @param state - indicates whether all header controls are enabled or not
     */
    private void setHeaderOptionsEnabled(boolean state) {
    	mStoryEditorHeaderView.setPlayerOptionsEnabled(state);
    }

    /**
     * Header, controls and config controls are switched together on the UI thread.
     */
    private void setControlsEnabled(final boolean flag) {
        if (mStoryEditorControlsView != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mStoryEditorControlsView != null) {
                        mStoryEditorControlsView.setControlsEnabled(flag);
                        setHeaderOptionsEnabled(flag);
                    }
                    if (mStoryEditorConfigView != null) {
                        mStoryEditorConfigView.setConfigControlsEnabled(flag);
                    }
                }
            });
        }
    }

    /**
     * Performs the seek requested by the user through the seek bar.
     *
     * (invoked from main ui thread)
     * @param position - new seeking location
     */
    void onDoSeekPostprocess(int position) {
        if (mCompositionPlayer != null) {
            // The player seeks from a paused state; onSeekComplete resumes playback if it was
            // playing before.
            mWasPlayingPriorToSeek = mStoryEditorControlsView.getPlaybackState() == PlaybackState.PLAYING;
            mIsSeekToPositionIssued = true;
            // The artwork overlay is cleared so the frame at the new position is visible.
            mStoryEditorOverlayView.setArtworkImage(null, false);
            mCompositionPlayer.seekTo(position);
        }

        mIsUserSeeking = false;
    }

    /**
     * Marks seeking so initPlayback and requestPause do nothing, and pauses the player while the
     * user drags.
     */
    void onDoSeekPreprocess() {
        mIsUserSeeking = true;
        setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);
        if(mCompositionPlayer != null) {
            mCompositionPlayer.pause();
        }
    }
    
    /**
     * Zero when no player exists.
     */
    public long getDuration() {
        return mCompositionPlayer != null ? mCompositionPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return mCompositionPlayer != null ? mCompositionPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void onPlaybackProgressUpdate(long position, long duration) {
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.onPlaybackProgressUpdate(position, duration);
        }
        // The watermark is hidden once the position enters the postroll.
        updateWatermarkVisibilityForPosition(position);

        // Latched once the position reaches 5000, so destroy writes the last played date.
        if (!mShouldUpdateLastPlayedPosition && position >= FIVE_SECONDS_MILIS) {
            mShouldUpdateLastPlayedPosition = true;
        }
    }

    @Override
    public void onPrepared(MediaProducerWrapper wrapper, boolean shouldBeginPlayback) {

        Logger.logDebug("RP-RealTimes", "Playback prepared. StartImmediate=" + shouldBeginPlayback);

        // Only the composition player's preparation counts; other producers are ignored here.
        if (wrapper.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            mIsPlaybackReady = true;
            if (mStoryEditorControlsView != null) {
                mStoryEditorControlsView.setPlaybackState(PlaybackState.PREPARED);
            }
            // E.g. a 60000 duration with a 3000 postroll puts the postroll start at 57000.
            mCurrentDuration = getDuration();
            mPostrollStartPos = mCurrentDuration - getTheme().getEffectivePostrollDuration();
            updateWatermarkVisibilityForPosition(0);
            // Playing mode starts if playback was requested; recording mode starts the countdown
            // after 500 ms.
            if (mPlayerMode == PlayerMode.PLAYING) {
                startVideoIfNeeded();
            } else {
                mStoryEditorControlsView.postDelayed(new SafeRunnable() {
                    
                    @Override
                    void safeRun() {
                        startRecordingCountdown();
                    }
                }, 500);
            }
        }
    }

    /**
     * Hides the watermark during the postroll, shows it otherwise
     * @param position - playback position
     */
    private void updateWatermarkVisibilityForPosition(long position) {
        // Before onPrepared the start is 0, so every position hides the watermark.
        if (position >= mPostrollStartPos) {
            hideWatermarkOverlay();
        } else {
            showWatermarkOverlay();
        }
    }

    /**
     * main UI thread
     */
    private void startRecordingCountdown() {
        mStoryEditorOverlayView.startRecordingCountdown();
    }

    @Override
    public void onPlaybackStarted(boolean isResuming) {
        Logger.logDebug("RP-RealTimes", "Playback started. IsResuming=" + isResuming);

        // isResuming, a visible coach mark, a pending skip or an inactive editor choose TOGGLE
        // instead of AUTO_HIDE; recording and edit mode lock the overlay.
        mIsPlaybackStopped = false;
        boolean isConfigPopupVisible = mStoryEditorConfigView != null && mStoryEditorConfigView.isShowingCoachmarkPopup();
        
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.PLAYING);

            if (mPlayerMode != PlayerMode.VOICE_RECORDING && !getIsEditingMode()) {
                setOverlayMode(mIsStoryEditorActive && !isConfigPopupVisible && !mSkipAutoHideOverlayMode && !isResuming ? 
                                                StoryEditorOverlayController.Mode.AUTO_HIDE : StoryEditorOverlayController.Mode.TOGGLE);
            } else {
                setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
            }
            showWatermarkOverlay();
        }
        mSkipAutoHideOverlayMode = false;
        
        // Positions saved by a pause or a resource release are restored by seeking; onSeekComplete
        // then enables the controls.
        if (mOnSuspendPosition != POSITION_UNINITIALIZED) {
            // restore position saved on pause
            mIsSeekToPositionIssued = true;
            mCompositionPlayer.seekTo(mOnSuspendPosition);
            mOnSuspendPosition = POSITION_UNINITIALIZED;
        }
        
        if (mOnReleaseResourcesPosition != POSITION_UNINITIALIZED) {
            // restore position saved on resource release
            mIsSeekToPositionIssued = true;
            mCompositionPlayer.seekTo(mOnReleaseResourcesPosition);
            mOnReleaseResourcesPosition = POSITION_UNINITIALIZED;
        }
        
        // Without a pending seek the controls are enabled now, unless the coach mark is still to
        // be shown.
        if (!mIsSeekToPositionIssued && !shouldShowCoachmarkPopover()) {
            setControlsEnabled(true);
        }

        // Playback that starts while editing or under a dialog is paused again at once.
        if (getIsEditingMode() || !mIsStoryEditorActive) {
            requestPause(false);
        }

        // With the coach mark popup visible the pause is posted so it runs after the current
        // start.
        if (isConfigPopupVisible) {
            mStoryEditorConfigView.post(new Runnable() {

                @Override
                public void run() {
                    requestPause(false);
                }
            });
        }
    }

    @Override
    public void onPlaybackPaused() {
        Logger.logDebug("RP-RealTimes", "Playback paused.");
        
        // The state is left alone during a seek; only user pauses in normal mode show the paused
        // overlay.
        if (mStoryEditorControlsView != null && !mIsUserSeeking) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.PAUSED);

            if (mPlayerMode != PlayerMode.VOICE_RECORDING && mIsUserRequestedPause) {
                showPlaybackPausedOverlay();
            }
        }
    }

    @Override
    public void onPlaybackStopped(boolean completed) {
        Logger.logDebug("RP-RealTimes", "Playback stopped. Completed=" + completed);
        // The watermark hides on every stop.
        hideWatermarkOverlay();
        if(mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(completed ? PlaybackState.COMPLETED : PlaybackState.STOPPED);
        }
        mIsPlaybackStopped = true;
        // A pending composition change restarts preparation in playing mode; otherwise completion
        // either shows the recording completion overlay or releases the engine and shows the
        // playback completion overlay.
        if (mShouldRestartPlaybackOnStop) {
            mShouldRestartPlaybackOnStop = false;

            if (mPlayerMode == PlayerMode.PLAYING) {
                initPlayback();
                startMediaUrlResolving(getBoundMediaEntity());
            }

        } else if (completed) {
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                showRecordingCompletionOverlay();
            } else {
                resetEngineForRestart();
            }
        }
    }

    @Override
    public void onSeekComplete(MediaProducerWrapper wrapper) {
        Logger.logDebug("RP-RealTimes", "Seek completed. Was playing prior to seek=" + mWasPlayingPriorToSeek);

        // Only seeks started by this editor are handled; the flag is cleared at the end.
        if (mIsSeekToPositionIssued) {
            setControlsEnabled(true);

            // Playback resumes only if it ran before the seek, the config is not in edit mode and
            // the editor is active; without a player the paused overlay is shown.
            if (mWasPlayingPriorToSeek) {
                mWasPlayingPriorToSeek = false;
                if (!getIsEditingMode()) {
                    if (mIsStoryEditorActive) {
                        if (mCompositionPlayer != null) {
                            mCompositionPlayer.play();
                        } else {
                            showPlaybackPausedOverlay();
                            onPlaybackPaused();
                        }
                    } else {
                        showPlaybackPausedOverlay();
                        onPlaybackPaused();
                    }
                }
            } else {
                showPlaybackPausedOverlay();
                onPlaybackPaused();
            }

            mIsSeekToPositionIssued = false;
        }
    }

    private void onRecordingPauseButtonClick() {
        
        // Clicks during the countdown are ignored.
        if (mIsRecordingIntroDone) {
            requestPause(true);
        }
    }
    
    private void onRecordingStartButtonClick() {
        
        if (mIsRecordingIntroDone) {
            initPlayback();
        }
    }
    /**
     * Handles a click on the play button.
     * @return {@code true} if playback was started
     */
    public boolean onPlayButtonClick() {
        
        // A manual play ends the startup phase, so later resumes no longer show the startup
        // overlay.
        mShouldConsumeAutoStartMode = false;
        return requestPlaybackInternal();
    }

    private boolean requestPlaybackInternal() {
        
        mStoryEditorConfigView.close();
        
        // Replaying from the completion overlay counts as another play and re-creates the player
        // released at completion.
        if (isPlaybackCompletionOverlayActive()) {
            mVideoPlayCount++;
            initCompositionPlayer();
        }

        return initPlayback();
    }

    boolean onPauseButtonClick() {
        return requestPause(true);
    }

    void configTransitionTypeDidChange(final RealTimesTransition transition, boolean isEdited, int transitionPosition) {

        mSelectTransitionCount++;
        
        // An edit made in the config view keeps playback paused afterwards.
        if (isEdited) {
            mWasPausedBeforeEdit = true;
        }

        mStoryEditorConfigView.postDelayed(new SafeRunnable() {
            
            @Override
            void safeRun() {
                
                try {
                    Theme theme = getTheme();
                    // Transition slot derived from the theme's random seed, e.g. a seed of 10
                    // gives index 2.
                    int index = (int)(theme.getRandomSeed() % 4);

                    theme.setRealTransitionType(transition);
                    saveThemeSettings();
                    applyTransitionChange(index);
                } catch (Exception e) {
                    // no-op
                }
            }
            
            private void applyTransitionChange(int index) {
                // With a running player the transition is applied in place; otherwise the
                // composition is rebuilt.
                if (mCompositionPlayer != null) {
                    mComposition.addTransition(transition, index);
                    mCompositionPlayer.setTransition(transition);
                } else {
                    resetEngineForCompositionChange();
                }
            }
        }, CONFIG_APPLY_DELAY);
    }

    void configFilterTypeDidChange(final RealTimesFilter filter, boolean isEdited, int filterPosition) {

        mSelectFilterCount++;

        if (isEdited) {
            mWasPausedBeforeEdit = true;
        }

        // The panel is closed before the filter is applied after the config delay.
        mStoryEditorConfigView.close();

        mStoryEditorConfigView.postDelayed(new SafeRunnable() {

            @Override
            void safeRun() {

                try {
                    getTheme().setFilterType(filter);
                    saveThemeSettings();
                    applyFilterChange();
                } catch (Exception e) {
                    // no-op
                }
            }

            private void applyFilterChange() {
                // With a running player the filter is applied in place; otherwise the composition
                // is rebuilt.
                if (mCompositionPlayer != null) {
                    mComposition.setFilter(filter);
                    mCompositionPlayer.setFilter(filter);
                } else {
                    resetEngineForCompositionChange();
                }
            }
        }, CONFIG_APPLY_DELAY);
    }

    /**
     * A new featured track is recorded and persisted; a known track is applied only if it differs
     * from the current theme audio.
     */
    private void onFeaturedTrackChanged(MediaItem audioTrack) {
        mSelectMusicCount++;

        if (!mSelectedFeaturedTracks.containsKey(audioTrack.getGlobalPersistentID())) {
            mSelectedFeaturedTracks.put(audioTrack.getGlobalPersistentID(), audioTrack);
            saveSelectedTrackGpIdsToPrefs("selected_featured_tracks_gpids", new ArrayList<MediaItem>(mSelectedFeaturedTracks.values()));
        } else if(getTheme().getAudioGpid().equals(audioTrack.getGlobalPersistentID())) {
            return;
        }
        applyTrack(audioTrack, Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
    }

    private void onBundledTrackChanged(MediaItem audioTrack) {
        mSelectMusicCount++;

        if (!mSelectedBundledTracks.containsKey(audioTrack.getGlobalPersistentID())) {
            mSelectedBundledTracks.put(audioTrack.getGlobalPersistentID(), audioTrack);
            saveSelectedTrackGpIdsToPrefs("selected_bundled_tracks_gpids", new ArrayList<MediaItem>(mSelectedBundledTracks.values()));
        } else if (getTheme().getAudioGpid().equals(audioTrack.getGlobalPersistentID())) {
            return;
        }
        applyTrack(audioTrack, Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
    }

    /**
     * Audio taken from a video is recorded in its map but not persisted to preferences.
     */
    private void onVideoTrackChanged(MediaItem audioTrack) {
        mSelectMusicCount++;
        
        if (!mSelectedAudioFromVideoTracks.containsKey(audioTrack.getGlobalPersistentID())) {
            mSelectedAudioFromVideoTracks.put(audioTrack.getGlobalPersistentID(), audioTrack);
        } else if (getTheme().getAudioGpid().equals(audioTrack.getGlobalPersistentID())) {
            return;
        }
        applyTrack(audioTrack, Theme.AudioAssetType.ASSET_TYPE_VIDEO);
    }

    /**
     * All given tracks are recorded as local selections, but only the first is applied; an empty
     * list does nothing.
     */
    private void onLocalTracksChanged(List<MediaItem> audioTracks) {
        if (audioTracks.size() == 0) return;

        mSelectMusicCount++;

        for (MediaItem audioTrack : audioTracks) {
            if (!mSelectedLocalTracks.containsKey(audioTrack.getGlobalPersistentID())) {
                mSelectedLocalTracks.put(audioTrack.getGlobalPersistentID(), audioTrack);
                saveSelectedTrackGpIdsToPrefs("selected_local_tracks_gpids", new ArrayList<MediaItem>(mSelectedLocalTracks.values()));
            }
        }

        MediaItem audioTrack = audioTracks.get(0);

        if (getTheme().getAudioGpid().equals(audioTrack.getGlobalPersistentID())) {
            return;
        }

        applyTrack(audioTrack, Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
    }

    private void onLocalTrackChanged(MediaItem audioTrack) {
        mSelectMusicCount++;
        if (!mSelectedLocalTracks.containsKey(audioTrack.getGlobalPersistentID())) {
            mSelectedLocalTracks.put(audioTrack.getGlobalPersistentID(), audioTrack);
            saveSelectedTrackGpIdsToPrefs("selected_local_tracks_gpids", new ArrayList<MediaItem>(mSelectedLocalTracks.values()));
        } else if(getTheme().getAudioGpid().equals(audioTrack.getGlobalPersistentID())) {
            return;
        }

        applyTrack(audioTrack, Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
    }

    /**
     * Applies the track after the config delay: video audio goes to the audio from video slot,
     * other types replace the theme audio, then the composition is rebuilt. Exceptions are
     * swallowed.
     */
    private void applyTrack(final MediaItem audioTrack, final Theme.AudioAssetType assetType) {

        if (mStoryEditorConfigView == null) {
            return;
        }

        mStoryEditorConfigView.postDelayed(new SafeRunnable() {

            @Override
            void safeRun() {
                try {
                    Theme theme = getTheme();
                    String audioGpid = audioTrack.getGlobalPersistentID();
                    if (assetType == Theme.AudioAssetType.ASSET_TYPE_VIDEO) {
                        theme.setAudioFromVideoGpid(audioGpid);
                    } else {
                        theme.setAudio(audioGpid, assetType);
                    }
                    saveThemeSettings();
                    resetEngineForCompositionChange();
                } catch(Exception e) {
                    // no-op
                }
            }
        }, CONFIG_APPLY_DELAY);
    }

    /**
     * The key is removed first and rewritten only with a non-empty list, so an empty map leaves no
     * stored list.
     */
    private void saveSelectedTrackGpIdsToPrefs(String prefKey, List<MediaItem> audioTracks) {
        if (audioTracks == null) {
            return;
        }

        AppConfig.removePreference(prefKey);

        List<String> persistentIDList = new ArrayList<String>();
        for (MediaItem item : audioTracks) {
            persistentIDList.add(item.getGlobalPersistentID());
        }

        if (persistentIDList.size() > 0) {
            AppConfig.putStringList(prefKey, persistentIDList);
        }
    } 

    void configAudioTrackDidChange(final MediaItem audioTrack, boolean isEdited, int trackPosition, boolean isSelected) {
    	// Selecting applies the track after the config delay; deselecting removes it from the
    	// lists.
    	if (isSelected) {
			mSelectMusicCount++;

            if (isEdited) {
				mWasPausedBeforeEdit = true;
			}

			mStoryEditorConfigView.close();

			mStoryEditorConfigView.postDelayed(new SafeRunnable() {

				@Override
				void safeRun() {

                    try {
                        Theme theme = getTheme();
                        String gpid = audioTrack.getGlobalPersistentID();
                        // The asset type comes from whichever selected map holds the gpid; an
                        // unknown gpid throws and the change is dropped by the catch.
                        theme.setAudio(gpid, getAudioAssetType(gpid));
                        saveThemeSettings();
                        resetEngineForCompositionChange();
                    } catch (Exception e) {
                        // no-op
                    }
                }
            }, CONFIG_APPLY_DELAY);
        } else {
            removeAudioTrack(audioTrack);
        }
    }

    private void removeAudioTrack(MediaItem item) {
    	// The no audio entry cannot be removed.
    	if (RealTimesMediaItems.isNoAudio(item.getGlobalPersistentID())) {
			return;
		}

    	String gpid = item.getGlobalPersistentID();
    	boolean hasTrackBeenRemoved = false;
    	// The first map holding the gpid wins; video audio also clears the theme's audio from
    	// video, and narration deletes the narration file.
    	if (mSelectedFeaturedTracks.remove(gpid) != null) {
    		hasTrackBeenRemoved = true;
    	} else if (mSelectedLocalTracks.remove(gpid) != null) {
    		hasTrackBeenRemoved = true;
    	} else if (mSelectedBundledTracks.remove(gpid) != null) {
    		hasTrackBeenRemoved = true;
    	} else if (mSelectedAudioFromVideoTracks.remove(gpid) != null) {
    		getTheme().clearAudioFromVideo();
    		hasTrackBeenRemoved = true;
    	} else if (mSelectedNarrationTracks.remove(gpid) != null) {
    		getBoundMediaEntity().deleteAssociatedVoiceNarrationFile();
    		hasTrackBeenRemoved = true;
    	} 

    	if (hasTrackBeenRemoved) {
			mAvailableTracks.remove(item);
                
            // The selected index is clamped, e.g. 3 tracks with index 3 gives 2; an emptied list
            // gives -1.
            if (mSelectedAudioTrackPosition >= mAvailableTracks.size()) {
				mSelectedAudioTrackPosition = mAvailableTracks.size() - 1;
			}
			mStoryEditorConfigView.setAudioTracks(mAvailableTracks, mSelectedAudioTrackPosition);
		}

        // Marks tracks as edited, so leaving edit mode rewrites the stored lists.
        mDidEditAudioTracks = true;
	}

    private Theme.AudioAssetType getAudioAssetType(String gpid) {

        // Checked in a fixed order: featured, local, bundled, video, narration.
        if (mSelectedFeaturedTracks.containsKey(gpid)) {
                return Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
        } else if (mSelectedLocalTracks.containsKey(gpid)) {
            return Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
        } else if (mSelectedBundledTracks.containsKey(gpid)) {
            return Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
        } else if (mSelectedAudioFromVideoTracks.containsKey(gpid)) {
            return Theme.AudioAssetType.ASSET_TYPE_VIDEO;
        } else if (mSelectedNarrationTracks.containsKey(gpid)) {
            return Theme.AudioAssetType.ASSET_TYPE_NARRATION;
        } else {
            throw new IllegalArgumentException("unknown track");
        }
    }
    
    void onConfigEditModeChanged(boolean isInEditMode) {
        if (isInEditMode) {
            setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);
            // Entering edit mode remembers whether playback was paused, resets the track edit flag
            // and posts a non-user pause.
            mWasPausedBeforeEdit = mStoryEditorControlsView.getPlaybackState() == PlaybackState.PAUSED;
            mDidEditAudioTracks = false;
            getRootView().post(mDoPauseRunnable);

        } else {
            // Only featured, local and bundled lists are persisted.
            if (mDidEditAudioTracks) {
                // deleting and adding gpids to prefs
                saveSelectedTrackGpIdsToPrefs("selected_featured_tracks_gpids", new ArrayList<MediaItem>(mSelectedFeaturedTracks.values()));
                saveSelectedTrackGpIdsToPrefs("selected_local_tracks_gpids", new ArrayList<MediaItem>(mSelectedLocalTracks.values()));
                saveSelectedTrackGpIdsToPrefs("selected_bundled_tracks_gpids", new ArrayList<MediaItem>(mSelectedBundledTracks.values()));
            }
            if (mPlayerMode == PlayerMode.PLAYING) {
                restartPlayerAfterReleaseIfNeeded();
            }
        }
    }

    private void configAudioTracksDidCancelChange() {
        mStoryEditorConfigView.close();
        // Playback resumes after a cancelled change only if it was running before editing.
        if (!mWasPausedBeforeEdit) {
            if (mIsPlaybackReady) {
                requestPlaybackInternal();
            } else {
                resetEngineForCompositionChange();
            }
        }
    }
    
    private void configRequestVoiceNarrationAudioTrack() {
        // The narration item is created before any permission request, so
        // requestVoiceNarrationAudioTrack can use it.
        mRecordingAudioItem = RealTimesMediaItems.createNarrationItem(getBoundMediaEntity());

        ApplicationHolder appHolder = ApplicationHolder.getInstance();

        // With a pending record audio request, recording starts 300 ms after the permission is
        // granted; a denial does nothing.
        if (appHolder.hasPendingRequest("android.permission.RECORD_AUDIO")) {
            appHolder.forwardRequest("android.permission.RECORD_AUDIO", new PermissionRequestManager.RequestCallback() {

                @Override
                public void onRequestCompleted(String[] permissions, boolean[] grantResults) {

                    if (grantResults[0]) {
                        // post for smooth transition
                        (new Handler()).postDelayed(new SafeRunnable() {

                            @Override
                            void safeRun() {
                                requestVoiceNarrationAudioTrack();
                            }
                        }, 300);
                    }
                }
            });
            return;
        }
        requestVoiceNarrationAudioTrack();
    }

    private void requestVoiceNarrationAudioTrack() {
        // An existing narration file with a narration set in the theme asks for confirmation
        // (result 1) before it is replaced; otherwise recording starts at once.
        if (RealTimesMediaItems.narrationExists(mRecordingAudioItem.getGlobalPersistentID())) {
            if (getTheme().getVoiceNarrationGpid() != null) {
                AlertViewController.show(R.string.record_narration_title, mActivity.getString(R.string.delete_narration_tile), R.string.ok, R.string.cancel, new ViewController.PresentationCompletionHandler() {

                    @Override
                    public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                        if (result == 1) {
                            resetEngineForRecordingMode();
                        }
                    }
                });
            } else {
                resetEngineForRecordingMode();
            }
        } else  {
            resetEngineForRecordingMode();
        }
    }

    private void setCurrentMode(PlayerMode mode) {
        // The UI is switched only on an actual mode change.
        if (mPlayerMode != mode) {
            mPlayerMode = mode;
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                enableRecordingModeUi();
            } else {
                enablePlayingModeUi();
            }
        }
    }

    private void enablePlayingModeUi() {
        mStoryEditorConfigView.setRecordingMode(false);
        mStoryEditorControlsView.setPlaybackMode();

    }

    private void enableRecordingModeUi() {
        mStoryEditorControlsView.setRecordingMode();
        mStoryEditorConfigView.setRecordingMode(true);
    }
    /**
     * Re-constructs bound group content to reflect specified content model
     * @param groupToReconcile - changed group
     * @param modelContent - new list of selections
     */
    private void reconcileContent(RealTimesGroup groupToReconcile, List<SceneSelection> modelContent) {
        final Set<MediaItem> mediaContent = extractMediaItems(modelContent);
        final Set<MediaItem> sceneItems = extractMediaItems(groupToReconcile);

        // Items only in the group are removed and items only in the model added, e.g. group {A, B}
        // and model {B, C} remove A and add C.
        Set<MediaItem> delta = new HashSet<MediaItem>(sceneItems);
        delta.removeAll(mediaContent);
        Set<MediaItem> toAdd = new HashSet<MediaItem>(mediaContent);
        toAdd.removeAll(sceneItems);

        for (MediaItem item : delta) {
            groupToReconcile.removeMediaItem(item);
        }

        for (MediaItem item : toAdd) {
            groupToReconcile.addMediaItem(item);
        }
    }
    private Set<MediaItem> extractMediaItems(List<SceneSelection> content) {
        Set<MediaItem> result = new HashSet<MediaItem>();
        for (SceneSelection ss : content) {
            // Segments without a media item are skipped.
            MediaItem item = ss.getSegment().getMediaItem();
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
    private Set<MediaItem> extractMediaItems(RealTimesGroup group) {
        Set<MediaItem> result = new HashSet<MediaItem>();
        for (MediaItem item : group.getItems()) {
            result.add(item);
        }
        return result;
    }
    /**
     * Shows recording completion indicator on player custom overlay
     */
    private void showRecordingCompletionOverlay() {
        mStoryEditorOverlayView.showRecordingCompletionOverlay();
    }
    private void showRecordingPausedOverlay() {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mStoryEditorOverlayView.showRecordingPausedOverlay();
            }
        });
    }
    /**
     * Hides recording paused indicator on player custom overlay
     */
    private void hideRecordingPausedOverlay() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                
                mStoryEditorOverlayView.hideRecordingPausedOverlay();
            }
        });
    }
    private void showCountdownOverlay() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mStoryEditorOverlayView.showCountdownOverlay();
            }
        });
    }
    private boolean isPlaybackCompletionOverlayActive() {
        return mStoryEditorOverlayView.isPlaybackCompletionOverlayActive();
    }
    /**
     * Shows playback paused indicator on player custom overlay
     */
    private void showPlaybackPausedOverlay() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mStoryEditorOverlayView.showPlaybackPausedOverlay();
            }
        });
    }
    /**
     * Shows playback completion overlay and locks the overlay mode
     */
    private void showPlaybackCompletionOverlay() {
        // The progress is hidden first, then the seek bar is disabled and the overlay locked.
        dismissProgress(false);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mStoryEditorOverlayView.showPlaybackCompletionOverlay();
                mStoryEditorControlsView.setSeekBarEnabled(false);
                setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
            }
        });
    }

    private void hideOverlay() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mStoryEditorOverlayView.hide();
            }
        });
    }
    private void hidePlaybackCompletionOverlay() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mStoryEditorOverlayView.hidePlaybackCompletionOverlay();
            }
        });
    }
    /**
     * @param posterArt - artwork shown on the overlay
     */
    private void setArtworkImage(Bitmap posterArt) {
        mStoryEditorOverlayView.setArtworkImage(posterArt, true);
    }
    
    private void restoreWatermarkOverlay() {
        // Restores the frame from the backup, shows it and repositions it if the position runnable
        // exists.
        mWatermarkOverlay = mWatermarkOverlayBackupRef;

        showWatermarkOverlay();
        if (mUpdateWatermarkPositionRunnable != null) {
            mUpdateWatermarkPositionRunnable.updatePosition();
        }
    }

    private void disableWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            if (mUpdateWatermarkPositionRunnable != null) {
                // Pending position updates are removed before the frame is hidden and dropped.
                mWatermarkOverlay.removeCallbacks(mUpdateWatermarkPositionRunnable);
            }
            mWatermarkOverlay.setVisibility(View.GONE);
            mWatermarkOverlay = null;
        }
    }
    /**
     * Displays watermark overlay. If not initialized, does nothing
     */
    private void showWatermarkOverlay() {
        // Posted to the frame and rechecked there, since the frame may be dropped meanwhile.
        if (mWatermarkOverlay != null && mWatermarkOverlay.getVisibility() != View.VISIBLE) {
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    if (mWatermarkOverlay != null) {
                        mWatermarkOverlay.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onPlaybackSizeUpdate(int width, int height) {
        setWatermarkPosition(width, height);
    }

    private boolean shouldShowCoachmarkPopover() {
        // Needs the save menu enabled and the skip preference unset.
        return ConfigManager.getConfig().isRealtimesSaveMenuEnabled() &&
                !AppConfig.getBoolean(SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY, false);
    }

    @Override
    public void coachmarkPopupDidDismiss(boolean isFirstUse) {
        // Playback starts after a first use dismissal of the coach mark.
        if (isFirstUse) {
            initPlayback();
        }
    }

    /**
     * Hides watermark overlay. If not initialized, does nothing
     */
    private void hideWatermarkOverlay() {
        // Posted to the frame and rechecked there, since the frame may be dropped meanwhile.
        if (mWatermarkOverlay != null && mWatermarkOverlay.getVisibility() != View.GONE) {
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    if (mWatermarkOverlay != null) {
                        mWatermarkOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
    /**
     * Updates watermark position for the given surface size
     * @param surfaceWidth current surface width
     * @param surfaceHeight current surface height
     */
    private void setWatermarkPosition(int surfaceWidth, int surfaceHeight) {

        if (mWatermarkOverlay != null) {
            // The runnable is created on first use; the size it stores is read when the posted
            // update runs.
            if (mUpdateWatermarkPositionRunnable == null) {
                mUpdateWatermarkPositionRunnable = new UpdateWatermarkPositionRunnable();
            }
            mUpdateWatermarkPositionRunnable.setSurfacePosition(surfaceWidth, surfaceHeight);
            mWatermarkOverlay.post(mUpdateWatermarkPositionRunnable);
        }
    }
    private void showStartupOverlay() {
        
        dismissProgress(false);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mStoryEditorOverlayView.showStartupOverlay();
            }
        });
    }
    private void hideStartupOverlay() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mStoryEditorOverlayView.hideStartupOverlay();
            }
        });
    }

    /**
     * Hides the editor overlays and shows the spinner on the UI thread; a non-zero text id
     * replaces the label even when already visible.
     */
    private void showProgress(final boolean showText, final int textResId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mStoryEditorOverlayView.hide();

                if (mProgressBarOverlay != null && textResId != 0) {
                    mProgressText.setText(textResId);
                }
                // Visibility, label and spinner are only reset when the overlay is not already
                // shown.
                if (mProgressBarOverlay != null && mProgressBarOverlay.getVisibility() != View.VISIBLE) {
                    mProgressBarOverlay.setVisibility(View.VISIBLE);
                    mProgressText.setVisibility(showText ? View.VISIBLE : View.INVISIBLE);

                    mFadingProgressBar.setText(null);
                    mFadingProgressBar.show();
                }
            }
        });
    }

    private void showProgress(boolean showText) {
        showProgress(showText, 0);
    }

    /**
     * Hides the spinner on the UI thread; with setupControlsUi it also enables header and config
     * controls and posts mStartPlaybackRunnable, which starts the player.
     */
    private void dismissProgress(final boolean setupControlsUi) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mStoryEditorOverlayView.hide();
                
                if (mProgressBarOverlay != null) {
                    if (mProgressBarOverlay.getVisibility() != View.GONE) {
                        mProgressBarOverlay.setVisibility(View.GONE);
                        mFadingProgressBar.setText(null);
                        mFadingProgressBar.hide();
                    }
                    
                    if (setupControlsUi) {
                        setHeaderOptionsEnabled(true);
                        mStoryEditorConfigView.setConfigControlsEnabled(true);
                        mProgressBarOverlay.post(mStartPlaybackRunnable);
                    }
                }
            }
        });
    }
    /**
     * Dialog shown when network availability check failed
     */
    private void showNotConnectedAlertForCompositionPrepare() {
        AlertViewController.show(R.string.cloud_not_connected, R.string.realtimes_no_conn, R.string.ok, new ViewController.PresentationCompletionHandler() {
            
            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                resetEngineForDisconnectedState();                
            }
        });
    }

    private void dismissPlayer() {

        // Spinner groups end through the session result; others pass the bound group to the
        // session.
        if(mIsSpecialGroupType) {
            RealTimesSession.getInstance().dismissWithResult();
        } else {
            RealTimesGroup g = getBoundMediaEntity();
            RealTimesSession.getInstance().dismissPlayer(g);
        }
    }

    private synchronized boolean getIsEditingMode() {
        // Synchronized on the editor, like the other state getters.
        return mStoryEditorConfigView.isInEditMode();
    }

    private void saveThemeSettings() {
        // Theme edits are prepared for saving on the bound group.
        getBoundMediaEntity().prepareForSave();
    }

    private boolean onDismissableError(Composition composition, MediaProducerWrapper wrapper, int what, long extra) {
        return onDismissableError(composition, wrapper, what, extra, true);
    }

    /**
     * Shows an error that still allows to play the given composition.
     *
     * @param showPlayOption - whether the prompt offers to play anyway
     */
    private boolean onDismissableError(final Composition composition, MediaProducerWrapper wrapper, int what, long extra,
            boolean showPlayOption) {
        Logger.logError("RP-RealTimes", "Error has occured in player. MPW=" + wrapper.getType() + " What=" + what + " Extra=" + extra);
        synchronized (mLock) {
            // Ignored while another error alert is shown or there is no surface.
            if (mIsDisplayingError || mSurfaceHolder == null) {
                return true;
            }
            mIsDisplayingError = true;
        }

        String message = null;
        int titleId = 0;
        if (wrapper.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            // For -2007 the extra is a duration in seconds shown as an estimate; -2009 shows the
            // incomplete story message.
            if (what == -2007) {
                message = getOptimisingVideoMessage(extra);
                titleId = R.string.videoplayer_title_optimising_video;
            } else if (what == -2009) {
                message = getString(R.string.realtimes_incomplete_story);
                titleId = R.string.realtimes_inadequate_connection_title;
            }
        }

        if (message != null && titleId != 0) {
            if (showPlayOption) {
                AlertViewController.show(titleId, message, R.string.action_play, R.string.cancel,
                        new ViewController.PresentationCompletionHandler() {

                    @Override
                    public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                        // Result 1 plays the incomplete composition anyway with the theme marked
                        // cancelled; cancelling releases the engine and leaves the editor.
                        if (result == 1) {
                            mComposition = composition;
                            mIsNetworkDisconnected = false;
                            String title = composeTextForHeaderTitle();
                            mStoryEditorHeaderView.setTitle(title);
                            getTheme().setCancelled(true);
                            initCompositionPlayer();
                        } else {
                            resetEngineForCleanStart(false);
                            dismissPlayer();
                        }
                        synchronized (mLock) {
                            mIsDisplayingError = false;
                        }
                    }
                });
            } else {
                AlertViewController.show(titleId, message, R.string.ok, new ViewController.PresentationCompletionHandler() {

                    @Override
                    public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                        // Result 1 plays the incomplete composition anyway; otherwise nothing else
                        // happens.
                        if (result == 1) {
                            mComposition = composition;
                            mIsNetworkDisconnected = false;
                            String title = composeTextForHeaderTitle();
                            mStoryEditorHeaderView.setTitle(title);
                            getTheme().setCancelled(true);
                            initCompositionPlayer();
                        }
                        synchronized (mLock) {
                            mIsDisplayingError = false;
                        }
                    }
                });
            }
            return true;
        }

        // Codes without a message close the player.
        dismissPlayer();
        return true;
    }

    @Override
    public boolean onError(MediaProducerWrapper wrapper, int what, long extra) {
        // These producer and code pairs are swallowed without an alert.
        if (wrapper.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor && what == -4007
                || wrapper.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor && what == -4001
                || wrapper.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer && what == -2003) {
            return true;
        }

        // -1001 releases the player while keeping its position; -1002 rebuilds it.
        if (what == -1001) {
            resetEngineForResourceRelease();
            return true;
        }

        if (what == -1002) {
            resetEngineForResourceAcquire();
            return true;
        }

        Logger.logError("RP-RealTimes", "Error has occured in player. MPW=" + wrapper.getType() + " What=" + what + " Extra=" + extra);
        // Ignored while another error alert is shown or there is no surface.
        synchronized (mLock) {
            if (mIsDisplayingError || mSurfaceHolder == null) {
                return true;
            }
            mIsDisplayingError = true;
        }

        // Defaults to the general playback error; composition player codes pick specific titles
        // and messages.
        String message = mActivity.getString(R.string.videoplayer_error_general);
        int titleId = R.string.videoplayer_title_playbackerror;
        if (wrapper.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            if (what == -2007) {
                message = getVideoErrorMessage(1, extra);
                titleId = R.string.videoplayer_title_optimising_video;
            } else if (what == -2008) {
                message = mActivity.getString(R.string.realtimes_prep_transcoding_fail);
            } else if (what == -2006) {
                message = mActivity.getString(R.string.realtimes_prep_general_fail);
            } else if (what == -2010) {
                // The storage message is filled with "phone" or "device" depending on the device
                // class.
                String deviceName = mActivity.getString(DeviceClassifier.getInstance().isPhone() ? R.string.phone : R.string.device);
                titleId = R.string.device_storage_low;
                message = String.format(mActivity.getString(R.string.device_storage_low_creation_details), deviceName);
            }
        }

        // Closing the alert always leaves the editor.
        AlertViewController.show(titleId, message, R.string.ok, new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                dismissPlayer();
                synchronized (mLock) {
                    mIsDisplayingError = false;
                }
            }
        });
        return true;
    }

    private String getVideoErrorMessage(int errorType, Object extra) {
        switch (errorType) {
            case 1:
                // The extra arrives boxed, so a long from onError gives its value; any other type
                // gives 0.
                return getOptimisingVideoMessage(extra instanceof Long ? ((Long) extra).longValue() : 0L);
            case 2:
                return getString(R.string.videoplayer_error_legal);
            case 3:
                return getString(R.string.videoplayer_error_general);
            case 4:
                return getString(R.string.playback_err_not_available);
            case 5:
                return getString(R.string.videoplayer_error_optimising_video);
            default:
                return getString(R.string.videoplayer_error_general);
        }
    }

    private void resetEngineForResourceAcquire() {
        // Nothing is rebuilt while suspended.
        if (mIsSuspended) {
            return;
        }

        mIsNetworkDisconnected = false;
        // The play request is set before the player is posted for creation, so onPrepared starts
        // playback.
        initPlayback();

        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.post(new Runnable() {

                @Override
                public void run() {
                    if (mStoryEditorControlsView != null) {
                        initCompositionPlayer();
                    }
                }
            });
        }
    }

    private void resetEngineForResourceRelease() {
        mShouldRestartPlaybackOnStop = false;
        mWasPlayingPriorToSeek = false;
        mShouldRestartPlaybackOnStop = false;
        mIsPlaybackRequested = false;
        mIsNetworkDisconnected = false;
        mIsPlaybackReady = false;

        if (mCompositionPlayer != null) {
            // The position is kept for onPlaybackStarted, and this editor is unregistered from all
            // five player roles before the reference is dropped.
            mOnReleaseResourcesPosition = mCompositionPlayer.getCurrentPosition();
            mCompositionPlayer.setListener((CompositionPlayerListener)null);
            mCompositionPlayer.setCallback((CompositionPlayerCallback)null);
            mCompositionPlayer.setDelegate((CompositionPlayerDelegate)null);
            mCompositionPlayer.setClient((CompositionPlayerClient)null);
            mCompositionPlayer.setObserver((CompositionPlayerObserver)null);
            mCompositionPlayer = null;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // On the UI thread the panel closes, controls are disabled and the spinner is
                // shown until the engine returns.
                mStoryEditorConfigView.close();
                mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
                setControlsEnabled(false);
                showProgress(false);
            }
        });
    }

    private void reportRealTimesCreatorEvent() {
        RealTimesGroup rtg = getBoundMediaEntity();
        RTEventTrackerInfo info = new RTEventTrackerInfo();
        RTEventTrackerWrapper.GenerationType generationType = rtg.getGenerationType();
        RTEventTrackerWrapper.SelectionType selectType = rtg.getSelectType();
        RTEventTrackerWrapper.GenerationType baseType = rtg.getBaseType();
        String persistentID = rtg.getPersistentID();
        int selectedVideosCount = getSelectedVideosCount();
        int selectedPhotosCount = getSelectedPhotosCount();
        String selectedMusicType = getSelectedMusicType();
        Theme theme = rtg.getTheme();
        String filterName = theme.getFilterType().toString();
        String transitionName = theme.getRealTransitionType().toString();

        info.setGenerationType(generationType);
        info.setSelectionType(selectType);
        info.setBaseType(baseType);
        info.setSaved(mSaved);
        info.setSavedAs(mSavedAs);
        info.setSourceId(persistentID);
        // Duration is sent in seconds, e.g. 95000 becomes 95.
        info.setContentLength(mCurrentDuration / 1000L);
        info.setRemixCount(mRemixCount);
        info.setSelectContentCount(mSelectContentCount);
        info.setSelectFilterCount(mSelectFilterCount);
        info.setSelectMusicCount(mSelectMusicCount);
        info.setSelectTransitionCount(mSelectTransitionCount);
        info.setVideoPlayCount(mVideoPlayCount);
        info.setPhotoCount(selectedPhotosCount);
        info.setVideoCount(selectedVideosCount);
        info.setSelectItemCount(rtg.getCount());
        info.setMusicType(selectedMusicType);
        info.setFilterName(filterName);
        info.setTrimCount(mTrimCount);
        info.setCopySceneCount(mDuplicateSceneCount);
        info.setTitleEdited(mEditSlideTitle || mEditSlideDescrip);
        info.setSelectVideoCount(mSelectedVideoCnt);
        EventTracker.getInstance().trackRealTimeCreator(info);
    }

    private String getSelectedMusicType() {
        RealTimesGroup rtg = getBoundMediaEntity();
        if (rtg != null) {
            // Local and music types both count as personal music, as does any unlisted type; no
            // bound group gives null.
            switch (rtg.getTheme().getAudioAssetType()) {
                case ASSET_TYPE_BUNDLED_TRACK:
                    return MUSIC_TYPE_FREE_TRACK;
                case ASSET_TYPE_LOCAL_TRACK:
                case ASSET_TYPE_MUSIC:
                    return MUSIC_TYPE_PERSONAL;
                case ASSET_TYPE_FEATURED_TRACK:
                    return MUSIC_TYPE_PREMIUM_TRACK;
                case ASSET_TYPE_NARRATION:
                    return MUSIC_TYPE_VOICE_OVER;
                case ASSET_TYPE_VIDEO:
                    return MUSIC_TYPE_AUDIO_FROM_VIDEO;
                default:
                    return MUSIC_TYPE_PERSONAL;
            }
        }
        return null;
    }

    private int getSelectedPhotosCount() {
        return getSelectedItemsNumberByType(65536);
    }

    private int getSelectedVideosCount() {
        return getSelectedItemsNumberByType(65280);
    }

    /**
     * @param typeMask - media type flags to match
     * @return number of selected items matching any of the given flags
     */
    private int getSelectedItemsNumberByType(int typeMask) {
        RealTimesGroup rtg = getBoundMediaEntity();
        int count = 0;
        if (rtg != null) {
            Theme theme = rtg.getTheme();
            if (theme != null) {
                List<MediaItem> items = theme.getSelectedMediaItems();
                if (items != null) {
                    for (MediaItem item : items) {
                        // An item counts when its media type shares any bit with the mask.
                        if ((item.getMediaType() & typeMask) != 0) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Opens the waveform editor to choose the start position of the current audio track.
     */
    void onEditAudioTrack() {
        final Theme theme = getTheme();
        // The start offset is in seconds; it is scaled by 1000 for the waveform, e.g. 12 becomes
        // 12000.
        int audioStartOffset = theme.getAudioStartTime();
        AudioTrack track = mComposition.getNarrationTrack();
        AudioTrackSection section = track.getSectionAt(0L);
        // A one-section copy of the narration track spans the whole source, so the waveform shows
        // the full audio.
        AudioTrack editedTrack = new AudioTrack(track.getType());
        AudioTrackSection editedSection = new AudioTrackSection(section.getSource(), 0, -1, 0, -1,
                AudioTrackSection.AudioEffect.None, 0);
        int duration = AudioExtractor.getDuration(section, mActivity);
        editedSection.setSourceEnd(duration);
        editedSection.setEnd(duration);
        editedTrack.addSection(editedSection);

        final WaveformViewController wfvc = new WaveformViewController();
        MediaItem item = RealTimesMediaItems.resolveMediaItem(theme.getAudioGpid(), theme.getAudioAssetType());
        String artist = item.getArtist();
        String title = item.getTitle();
        boolean hasTitle = IMPUtil.isNotEmpty(title);
        boolean hasArtist = IMPUtil.isNotEmpty(artist);
        // Track name is "title - artist" when both exist, else whichever exists.
        if (hasArtist && hasTitle) {
            title = title + " - " + artist;
        } else if (hasArtist) {
            title = artist;
        }
        wfvc.setTrackName(title);
        wfvc.setAudioTrack(editedTrack);
        wfvc.setAudioStartPosition(audioStartOffset * 1000);
        wfvc.showModal(new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                mStoryEditorConfigView.close();
                if (result == ViewController.RESULT_OK) {
                    // A confirmed start time is stored in the theme and the composition rebuilt.
                    theme.setAudioStartTime(wfvc.getStartTime());
                    resetEngineForCompositionChange();
                }
            }
        });
    }

    @Override
    public void onRecordingProgressUpdate(int maxAmplitude) {
        if (mStoryEditorControlsView != null) {
            synchronized (mLock) {
                // Written under mLock; each update posts one animation of the record button.
                mCurrentRecordingMaxAmplitude = maxAmplitude;
                mStoryEditorControlsView.post(mAnimateRecordingButtonRunnable);
            }
        }
    }

    /**
     * Reports the editing session, releases the engine and drops all view references.
     */
    final synchronized void destroy() {
        // The creator event is sent and the counters reset before the page is marked destroyed.
        if (!mIsSpecialGroupType) {
            reportRealTimesCreatorEvent();
            resetRealTimesCreatorEventCountersAndFlags();
            Theme theme = getTheme();
            theme.setPreviewMode(false);
            if (mShouldUpdateLastPlayedPosition) {
                updateLastPlayedInfo();
            }
        }

        // Set before cleanup so SafeRunnables and overlay mode changes posted earlier do nothing.
        mIsPageDestroyed = true;

        NotificationCenter nc = NotificationCenter.getInstance();
        nc.removeObserver(this, "com.altarel.nm.didConnect");
        nc.removeObserver(this, "com.altarel.nm.didDisconnect");
        nc.removeObserver(this, "app.screen_orientation_changed");
        nc.removeObserver(this, "actvitiy.music_picker.did_finish");
        nc.removeObserver(this, "activity.music_picker.canceled");
        nc.removeObserver(this, "activity.story.edit.scene.canceled");
        nc.removeObserver(this, "activity.story.edit.scene.did_finish");
        nc.removeObserver(this, "featuredtracks.activity.did_finish");
        nc.removeObserver(this, "featuredtracks.activity.canceled");

        // Without the activity runOnUiThread becomes a no-op.
        mActivity = null;

        if (mNavigationBarVisibilityController != null) {
            mNavigationBarVisibilityController.doCleanUp();
            mNavigationBarVisibilityController = null;
        }

        if (mStoryEditorOverlayController != null) {
            mStoryEditorOverlayController.cleanup();
            mStoryEditorOverlayController = null;
        }

        synchronized (mLock) {
            // Full cleanup: EGL dropped and player listeners cleared.
            doEngineCleanup(true, true);

            if (mPlayerSurfaceView != null) {
                mPlayerSurfaceView.doCleanup();
                mPlayerSurfaceView = null;
            }

            if (mCompositionValidator != null) {
                mCompositionValidator.cancel(true);
                mCompositionValidator = null;
            }

            mStoryEditorControlsView.setStoryEditor(null);
            mStoryEditorHeaderView.setTransferObserver(null);
            mStoryEditorHeaderView.setStoryEditor(null);
            mStoryEditorConfigView.setStoryEditor(null);
            mStoryEditorOverlayView.setStoryEditor(null);

            mFadingProgressBar = null;
            mProgressBarOverlay = null;
            mProgressText = null;
            mWatermarkOverlay = null;
            mWatermarkOverlayBackupRef = null;
            mDoPauseRunnable = null;
            mDoPlayRunnable = null;
            mStartPlaybackRunnable = null;
            mAnimateRecordingButtonRunnable = null;
            mUpdateWatermarkPositionRunnable = null;
        }

        // The wake lock acquired in startCompositionInitialization is released here.
        CompositionPlayer.releaseWakeLock(mWakeLock);

        if (mMediaTransferObserver != null) {
            mMediaTransferObserver.setMediaEntity(null);
            mMediaTransferObserver.setDisplay(null);
        }

        mMediaEntity = null;

        if (mDefaultAudioTrackPreparer != null) {
            mDefaultAudioTrackPreparer.cancel(true);
            mDefaultAudioTrackPreparer = null;
        }

        if (mAudioTracksPreparer != null) {
            mAudioTracksPreparer.cancel(true);
            mAudioTracksPreparer = null;
        }

        if (mMediaTransferObserver != null) {
            mMediaTransferObserver.setDisplay(null);
            mMediaTransferObserver = null;
        }

        mRootView = null;
    }

    final synchronized View getRootView() {
        return mRootView;
    }

    private synchronized boolean isPageDestroyed() {
        return mIsPageDestroyed;
    }

    private synchronized void setBoundMediaEntity(RealTimesGroup group) {
        mMediaEntity = group;
        updateMediaTransferObserver();
    }

    final synchronized RealTimesGroup getBoundMediaEntity() {
        return mMediaEntity;
    }

    /**
     * Binds the given group to the editor and starts preparing it.
     *
     * @param autoStartModeEnabled - whether playback starts automatically
     */
    synchronized void bindGroup(RealTimesGroup group, boolean autoStartModeEnabled) {
        // Spinner groups skip the watermark check and the overlay controller setup.
        mIsSpecialGroupType = group instanceof GalleryRealTimesGroupWithSpinner;

        if (!mIsSpecialGroupType) {
            // Watermark visibility is decided from a copy of the group.
            RealTimesGroup groupCopy = new RealTimesGroup(group);
            Theme theme = groupCopy.getTheme();
            checkWatermarkVisibility(groupCopy);
        }

        mMediaEntity = group;
        updateMediaTransferObserver();
        mStoryEditorHeaderView.setTransferObserver(mMediaTransferObserver);

        mAutoStartModeEnabled = autoStartModeEnabled;
        // Without auto start the startup overlay is shown and playback waits for the play button.
        mShouldConsumeAutoStartMode = !mAutoStartModeEnabled;

        mStoryEditorHeaderView.setTitle(mMediaEntity.getTitle());

        if (!isAutoStartModeEnabled()) {
            showStartupOverlay();
        }

        // Starts the whole preparation chain for the group.
        startMediaUrlResolving(mMediaEntity);

        if (!mIsSpecialGroupType) {
            mStoryEditorOverlayController.setHeaderView(mStoryEditorHeaderView);
            mStoryEditorOverlayController.setConfigView(mStoryEditorConfigView);
            mStoryEditorOverlayController.setControlsView(mStoryEditorControlsView);
        }
    }

    private void checkWatermarkVisibility(RealTimesGroup group) {
        Theme theme = group.getTheme();
        theme.setPreviewMode(false);
        // Premium groups follow the theme's watermark flag; others follow the app setting.
        if (group.getPremiumFlag() ? theme.getHasWatermark() : IMPUtil.isWatermarkEnabled()) {
            restoreWatermarkOverlay();
        } else {
            disableWatermarkOverlay();
        }
    }

    private void updateLastPlayedInfo() {
        try {
            final MediaEntity mediaEntity = getBoundMediaEntity();
            RealTimesGroup group = (RealTimesGroup) mediaEntity;
            // Groups without items are not updated.
            if (group.getItems() == null || group.getItems().isEmpty()) {
                return;
            }

            // Changes begun here end in the save listener, once the update of both dates has run.
            mediaEntity.beginChanges();
            Date date = new Date();
            group.setLastPlayedDate(date);
            mediaEntity.setLastModificationDate(date);

            // Updates the stored group matching this persistent id.
            MediaLibraryQuery query = new MediaLibraryQuery(1);
            query.addPredicate(new MediaPropertyPredicate(mediaEntity.getPersistentID(), MediaItemGroup.PROPERTY_PERSISTENT_ID, 0));

            List<UpdateOperation> operations = new ArrayList<UpdateOperation>(2);
            UpdateOperation playedDateOperation = new UpdateOperation(date, RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE,
                    UpdateOperation.OperationType.SET);
            UpdateOperation modificationDateOperation = new UpdateOperation(date, MediaItemGroup.PROPERTY_LAST_MODIFICATION_DATE,
                    UpdateOperation.OperationType.SET);
            operations.add(playedDateOperation);
            operations.add(modificationDateOperation);

            MediaLibrary.getInstance().updateEntities(query, operations, new SaveListener() {

                @Override
                public void mediaLibraryDidSave(MediaLibrary library, Exception e) {
                    mediaEntity.endChanges();
                }
            });
        } catch (Exception e) {
            Logger.logError("RP-RealTimes", "updateLastPlayedInfo error " + e);
        }
    }

    private void updateLastSavedData(RealTimesGroup group) {
        // A copy of the theme becomes the baseline for hasUnsavedChanges and getNewItems.
        mLastSavedTheme = new Theme(group.getTheme());
    }

    private void saveStableState(RealTimesGroup group) {
        // Only the first snapshot is kept until handleCompositionDidResolved clears it.
        if (mLastStableGroup != null) {
            return;
        }
        mLastStableGroup = new RealTimesGroup(group);
    }

    private boolean hasUnsavedChanges() {
        RealTimesGroup boundEntity = getBoundMediaEntity();
        // Before the first resolve nothing counts as unsaved.
        if (mIsInitialResolve) {
            return false;
        }

        // Pending scene edits are compared through the stable snapshot; no baseline means unsaved.
        RealTimesGroup group = mLastStableGroup != null ? mLastStableGroup : boundEntity;
        return mLastSavedTheme == null || !mLastSavedTheme.isEquivalentTo(group.getTheme());
    }

    private List<MediaItem> getNewItems() {
        List<MediaItem> items = new ArrayList<MediaItem>();
        Set<Object> savedSceneIds = new HashSet<Object>();

        if (mLastSavedTheme != null) {
            // Scene ids of the last saved theme.
            for (SceneSelection selection : mLastSavedTheme.getSceneSelectionList()) {
                savedSceneIds.add(selection.getSegment().getKey());
            }
        }

        for (SceneSelection selection : getBoundMediaEntity().getTheme().getSceneSelectionList()) {
            // Items of scenes selected now whose scene id is not in the last saved theme; with no
            // saved theme every selected item counts.
            if (selection.isSelected() && !savedSceneIds.contains(selection.getSegment().getKey())) {
                items.add(selection.getSegment().getMediaItem());
            }
        }
        return items;
    }

    protected Resources getResources() {
        return mActivity.getResources();
    }

    protected String getString(int resId) {
        return getResources().getString(resId);
    }

    protected final void runOnUiThread(Runnable runnable) {
        // The activity is read once, so destroy clearing it between check and call does not
        // matter.
        Activity activity = mActivity;
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    private synchronized boolean isAutoStartModeEnabled() {
        return mAutoStartModeEnabled;
    }

    private void toggleOverlay() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mStoryEditorOverlayController.toggleOverlay();
            }
        });
    }

    @Override
    public final void mediaActionViewControllerActionDidComplete(MediaActionViewController controller, final int action,
            final Object extras) {
        // The action result is handled on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onMenuActionDidComplete(action, extras);
            }
        });
    }

    private void updateMediaTransferObserver() {
        if (mMediaTransferObserver != null) {
            mMediaTransferObserver.setMediaEntity(mMediaEntity);
        }
    }

    void onAudioOptions() {
        mStoryAudioOptionsController = new StoryAudioOptionsController(getBoundMediaEntity(), mActivity,
                new StoryAudioOptionsController.onOptionSelectedListener() {

            // Each selection closes the config panel and drops the controller.
            private void cleanup() {
                if (mStoryEditorConfigView != null) {
                    mStoryEditorConfigView.close();
                }
                mStoryAudioOptionsController = null;
            }

            @Override
            public void onFeaturedTrackDownloadCanceled() {
                configAudioTracksDidCancelChange();
            }

            @Override
            public void onVideoTrackSelected(MediaItem item) {
                onVideoTrackChanged(item);
                cleanup();
            }

            @Override
            public void onLocalTrackSelected(MediaItem item) {
                onLocalTrackChanged(item);
                cleanup();
            }

            @Override
            public void onBundledTrackSelected(MediaItem item) {
                onBundledTrackChanged(item);
                cleanup();
            }

            @Override
            public void onFeaturedTrackSelected(MediaItem item) {
                onFeaturedTrackChanged(item);
                cleanup();
            }

            @Override
            public void onVoiceNarrationSelected() {
                configRequestVoiceNarrationAudioTrack();
                cleanup();
            }

            @Override
            public void onAmazonTrackSelected(List<MediaItem> items) {
                onLocalTracksChanged(items);
                cleanup();
            }

            @Override
            public void onCanceled() {
            }
        });
        // The menu gets the current local and bundled selections.
        mStoryAudioOptionsController.setSelectedLocalTracks(new ArrayList<MediaItem>(mSelectedLocalTracks.values()));
        mStoryAudioOptionsController.setSelectedBundledTracks(new ArrayList<MediaItem>(mSelectedBundledTracks.values()));
        mStoryAudioOptionsController.showOptions();
    }

    /**
     * Opens an external scene editor if one is available, otherwise the built-in content filter.
     */
    void onEditedScenes() {
        Intent intent = new Intent();
        intent.setAction("com.altarel.sdk.STORY_EDIT_SCENES_INTENT_ACTION");
        // An activity answering the edit scenes action gets the story and returns through the
        // scene notifications; otherwise the built-in filter opens.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            intent.putExtra("extras_key_edited_story",
                    StoryProxyConverter.toStory(getBoundMediaEntity().toStoryProxy(RealTimesSession.getInstance().getStoryId())));
            mActivity.startActivityForResult(intent, STORY_EDIT_SCENES_RESULT);
            return;
        }

        new RealTimesContentFilterViewController().presentForGroup(getBoundMediaEntity(), (int) getDuration(),
                new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                RealTimesContentFilterViewController filterController = (RealTimesContentFilterViewController) controller;
                if (result == ViewController.RESULT_OK) {
                    RealTimesGroup rtg = getBoundMediaEntity();
                    Theme theme = rtg.getTheme();
                    // A snapshot is taken before scene edits; a changed selection reconciles items
                    // and rebuilds, an unchanged one resumes after the config delay.
                    saveStableState(rtg);
                    List<SceneSelection> selections = filterController.getSelections();
                    if (!theme.isSameSelectionList(selections)) {
                        reconcileContent(rtg, selections);
                        theme.setSceneSelectionList(selections);
                        mSelectContentCount++;
                        resetEngineForCompositionChange();
                    } else {
                        getRootView().postDelayed(mDoPlayRunnable, CONFIG_APPLY_DELAY);
                    }
                }
                // Edit counts are added up whatever the result.
                mTrimCount += filterController.getVideoEditCount();
                mDuplicateSceneCount += filterController.getDuplicateCount();
                mDeselectedPhotoCnt += filterController.getRemovedPhotoCount();
                mDeselectedVideoCnt += filterController.getRemovedVideoCount();
                mSelectedPhotoCnt += filterController.getAddedPhotoCount();
                mSelectedVideoCnt += filterController.getAddedVideoCount();
            }
        });
    }

    void onRecordingButtonClick() {
        // The button pauses while playing and starts otherwise.
        if (mStoryEditorControlsView.getPlaybackState() == PlaybackState.PLAYING) {
            onRecordingPauseButtonClick();
        } else {
            onRecordingStartButtonClick();
        }
    }

    @Override
    public void onNavBarDidShow() {
        if (mStoryEditorOverlayController != null) {
            mStoryEditorOverlayController.onNavBarDidShow();
        }
    }

    @Override
    public void onNavBarDidHide() {
        if (mStoryEditorOverlayController != null) {
            mStoryEditorOverlayController.onNavBarDidHide();
        }
    }

    void onMenuWillShow() {
        setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat insets) {
        // Insets are forwarded only while the view exists.
        if (mRootView != null) {
            mStoryEditorHeaderView.onApplyWindowInsets(insets);
            mStoryEditorConfigView.onApplyWindowInsets(insets);
            mStoryEditorControlsView.onApplyWindowInsets(insets);
        }
    }

    private boolean doRestartPlaybackAfterDialogDeactivated(Object dialog) {
        return true;
    }

    @Override
    public void coachmarkPopupDidShow() {
    }

    @Override
    public final void mediaActionViewControllerPresentationDidComplete(MediaActionViewController controller, int action,
            boolean completed) {
    }

    @Override
    public final void mediaActionViewControllerWillPerformAction(MediaActionViewController controller, int action) {
    }

    void onDoPerformSeek(int position) {
    }

    /**
     * Collects the available audio tracks and the selected ones in the background.
     */
    private class AudioTrackPreparerAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {

    	/**
    	 * References to the editor's own collections; this task fills them.
    	 */
    	private final ArrayList<MediaItem> mAvailableTracks;
    	private final HashMap<String, MediaItem> mSelectedLocalTracks;
    	private final HashMap<String, MediaItem> mSelectedFeaturedTracks;
    	private final HashMap<String, MediaItem> mSelectedNarrationTracks;
    	private final HashMap<String, MediaItem> mSelectedBundledTracks;
        private final HashMap<String, MediaItem> mSelectedAudioFromVideoTracks;

        /**
         * Gpids already added, so each track appears once.
         */
        private final HashSet<String> mGpids = new HashSet<String>();

        private int mSelectedPosition;

        AudioTrackPreparerAsyncTask(ArrayList<MediaItem> availableTracks,
                                 HashMap<String, MediaItem> selectedLocalTracks,
                                 HashMap<String, MediaItem> selectedFeaturedTracks,
                                 HashMap<String, MediaItem> selectedNarrationTracks,
                                 HashMap<String, MediaItem> selectedBundledTracks,
                                 HashMap<String, MediaItem> selectedAudioFromVideoTracks) {
            this.mAvailableTracks = availableTracks;
            this.mSelectedLocalTracks = selectedLocalTracks;
            this.mSelectedFeaturedTracks = selectedFeaturedTracks;
            this.mSelectedNarrationTracks = selectedNarrationTracks;
            this.mSelectedBundledTracks = selectedBundledTracks;
            this.mSelectedAudioFromVideoTracks = selectedAudioFromVideoTracks;
    	}

        @Override
        protected Boolean doInBackground(RealTimesGroup... params) {
            RealTimesGroup mediaEntity = params[0];
            // A cancelled task or missing group returns false, which only lowers the loading flag.
            if (isCancelled() || mediaEntity == null) {
                return false;
            }

            String gpid = mediaEntity.getTheme().getAudioGpid();

            try {
                // Stored featured ids are looked up on the primary device, sorted by title;
                // failures are ignored.
                List<String> selectedFeaturedTracksGpids = AppConfig.getStringList("selected_featured_tracks_gpids");
                if (!selectedFeaturedTracksGpids.isEmpty()) {
                    SortDescriptor titleDescriptor = new SortDescriptor(MediaItem.PROPERTY_TITLE, true);
                    List<String> deviceIds = new ArrayList<String>();
                    deviceIds.add(DeviceManager.getInstance().findPrimaryDevice().getKey());
                    
                    MediaLibraryQuery predicate = MediaLibraryQuery.forItemPersistentIds(selectedFeaturedTracksGpids, deviceIds, titleDescriptor);
                    
                    List<MediaItem> list = MediaLibrary.getInstance().queryEntities(predicate);
                    for (MediaItem item : list) {
                        // Only newly added tracks are recorded as selected.
                        if (addTrackIfNeeded(item, -1)) {
                            putIfActive(mSelectedFeaturedTracks, item);
                        }
                    }
                }
            } catch (Exception e) {
                // no-op
            }

            try {
                List<String> selectedLocalTracksGpids = AppConfig.getStringList("selected_local_tracks_gpids");
                if (!selectedLocalTracksGpids.isEmpty()) {
                    SortDescriptor titleDescriptor = new SortDescriptor(MediaItem.PROPERTY_TITLE, true);
                    MediaLibraryQuery predicate = MediaLibraryQuery.forItemPersistentIds(selectedLocalTracksGpids, DeviceManager.getInstance().getNamesOfKind(33795), titleDescriptor);

                    List<MediaItem> list = MediaLibrary.getInstance().queryEntities(predicate);

                    for (MediaItem item : list) {
                        if (addTrackIfNeeded(item, -1)) {
                            putIfActive(mSelectedLocalTracks, item);
                        }
                    }
                }
            } catch (Exception e) {
                // no-op
            }

            synchronized (mLock) {
                if (!isCancelled()) {
                    // Sorted by title ignoring case, null titles as empty strings.
                    Collections.sort(mAvailableTracks,new Comparator<MediaItem>() {

                        @Override
                        public int compare(MediaItem lhs, MediaItem rhs) {
                            String leftTitle = (lhs.getTitle() == null) ? "" : lhs.getTitle();
                            String rightTitle = (rhs.getTitle() == null) ? "" : rhs.getTitle();
                            return leftTitle.compareToIgnoreCase(rightTitle);
                        }
                    });
                }
            }

            MediaItem narrationAudioItem = RealTimesMediaItems.getNarrationItem(mediaEntity);
            // Items at position 0 go in front: narration N, video audio V and featured F1, F2 on
            // sorted [L1] give [F2, F1, V, N, L1].
            if (addTrackIfNeeded(narrationAudioItem,0)) {
                putIfActive(mSelectedNarrationTracks, narrationAudioItem);
            }

            MediaItem audioFromVideoItem = RealTimesMediaItems.getExtVideoItem(mediaEntity);
            if (addTrackIfNeeded(audioFromVideoItem,0)) {
                putIfActive(mSelectedAudioFromVideoTracks, audioFromVideoItem);
            }

            for (MediaItem item : RealTimesMediaItems.getFeaturedItems()) {
                // Featured items are always recorded as bundled selections, even when already
                // listed.
                putIfActive(mSelectedBundledTracks, item);
                addTrackIfNeeded(item,0);
            }

            synchronized (mLock) {
                int i=0;
                // Index of the theme's audio; stays 0 when not found.
                for (MediaItem item : mAvailableTracks) {
                    if (gpid.equals(item.getGlobalPersistentID())) {
                        mSelectedPosition = i;
                        break;
                    }
                    i++;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; success passes the selected index.
            if (result) {
                onTracksAvailable(mSelectedPosition);
            } else {
                synchronized (mLock) {
                    mIsLoadingAudioTracks = false;
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A newer task keeps the flag raised for its own list.
            if (mAudioTracksPreparer == null || mAudioTracksPreparer == this) {
                synchronized (mLock) {
                    mIsLoadingAudioTracks = false;
                }
            }
        }
        /**
         * Adds given track unless a track with the same gpid was already added
         * @param item - audio track to add
         * @param position - insertion position, -1 to append
         * @return {@code true} if value was added, {@code false} otherwise
         */
        private boolean addTrackIfNeeded(MediaItem item, int position) {
            if (item == null) {
                return false;
            }

            boolean added = false;
            String gpid = item.getGlobalPersistentID();
            // under the lock of the editor's clear: a task cancelled by a newer one adds nothing to its list
            synchronized (mLock) {
                // Under mLock, like the editor's clear, so a task cancelled by a newer one adds
                // nothing.
                if (!isCancelled() && mGpids.add(gpid)) {
                    if (position == -1) {
                        mAvailableTracks.add(item);
                    }
                    else {
                        mAvailableTracks.add(position, item);
                    }
                    added = true;
                }
            }

            return added;
        }

        /**
         * Records the track only while this task is not cancelled.
         */
        private void putIfActive(HashMap<String, MediaItem> map, MediaItem item) {
            synchronized (mLock) {
                if (!isCancelled()) {
                    map.put(item.getGlobalPersistentID(), item);
                }
            }
        }
    }

    /**
     * Checks in the background whether the composition can be prepared (network connection or offline playable group).
     */
    private final class CompositionAvailabilityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {

        @Override
        protected Boolean doInBackground(RealTimesGroup... params) {
            RealTimesGroup g = params[0];

            // Connected or playable offline counts as available.
            return NetworkMonitor.getInstance().isConnected() || g.isPlayableInOfflineMode();
        }
        
        @Override
        protected void onPostExecute(final Boolean hasConnection) {
            // Available resolves the composition; otherwise the not connected alert resets the
            // engine.
            if (hasConnection) {
                requestResolvePlayableComposition();
            }
            else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }
    }

    /**
     * Runs one runnable in the background and another on the UI thread afterwards.
     */
    private final class HelperAsyncTask extends AsyncTask<Void, Void, Void> {

        private Runnable uiRunnable;
        private Runnable backgroundRunnable;

        HelperAsyncTask(Runnable backgroundRunnable, Runnable uiRunnable) {
            this.uiRunnable = uiRunnable;
            this.backgroundRunnable = backgroundRunnable;
        }
        
        @Override
        protected Void doInBackground(Void... notUsedParams) {
            // Background work, then the UI runnable from onPostExecute on the UI thread.
            backgroundRunnable.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            uiRunnable.run();
        } 
    }
    /**
     * Checks whether the selected audio track is still available; if not, resets the Story audio
     * and prunes the stored track selections.
     */
    private final class ValidateSelectedAudioTrackAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private String mGpid;
        ValidateSelectedAudioTrackAsyncTask(String gpid) {
            mGpid = gpid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // An "ext" gpid is available while a video in the bound group has it.
                if (mGpid.startsWith("ext")) {
                    // check if "ext" asset still exists in the bound group...
                    RealTimesGroup rtg = getBoundMediaEntity();
                    if (rtg == null) {
                        return false;
                    }

                    for (MediaItem item : rtg.getItems()) {
                        if (item.isVideo() && item.getGlobalPersistentID().equals(mGpid)) {
                            return true;
                        }
                    }
                }

                MediaEntity audio = null;
                // The first library match decides; a video entity counts as available.
                List<?> queryItems = MediaLibrary.getInstance().queryEntities(MediaLibraryQuery.forPersistentId(mGpid));
                if (queryItems != null && queryItems.size() > 0) {
                    audio = (MediaEntity) queryItems.get(0);
                }

                if (audio != null && audio.isVideo()) {
                    return true;
                }

                List<String> selectedBundledTracksGpids = AppConfig.getStringList("selected_bundled_tracks_gpids");
                List<String> selectedFeaturedTracksGpids = AppConfig.getStringList("selected_featured_tracks_gpids");
                List<String> selectedLocalTracksGpids = AppConfig.getStringList("selected_local_tracks_gpids");

                // A missing track is removed from all three stored lists.
                if (audio == null) {
                    //prune the selected tracks lists of gpids if the mGpid is gone
                    if (selectedBundledTracksGpids != null && selectedBundledTracksGpids.contains(mGpid)) {
                        selectedBundledTracksGpids.remove(mGpid);
                        AppConfig.putStringList("selected_bundled_tracks_gpids", selectedBundledTracksGpids);
                    }

                    if (selectedFeaturedTracksGpids != null && selectedFeaturedTracksGpids.contains(mGpid)) {
                        selectedFeaturedTracksGpids.remove(mGpid);
                        AppConfig.putStringList("selected_featured_tracks_gpids", selectedFeaturedTracksGpids);
                    }

                    if (selectedLocalTracksGpids != null && selectedLocalTracksGpids.contains(mGpid)) {
                        selectedLocalTracksGpids.remove(mGpid);
                        AppConfig.putStringList("selected_local_tracks_gpids", selectedLocalTracksGpids);
                    }

                    return false;
                }

                // Unavailable only when all three lists exist and none contains it; a missing list
                // counts as available.
                if (selectedBundledTracksGpids != null && !selectedBundledTracksGpids.contains(mGpid)
                        && selectedFeaturedTracksGpids != null && !selectedFeaturedTracksGpids.contains(mGpid)
                        && selectedLocalTracksGpids != null && !selectedLocalTracksGpids.contains(mGpid)) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean isAvailable) {
            if (!isAvailable) {
                try {
                    Theme theme = StoryEditor.this.getTheme();
                    // Narration is cleared only when its file is gone; video audio is cleared;
                    // other audio falls back to the default.
                    if (mGpid != null && mGpid.equals(theme.getVoiceNarrationGpid())) {
                        if (!RealTimesMediaItems.narrationExists(mGpid)) {
                            theme.clearVoiceNarration();
                        }
                    } else if (mGpid != null && mGpid.equals(theme.getAudioFromVideoGpid())) {
                        theme.clearAudioFromVideo();
                    } else {
                        Theme.applyDefaultAudio(theme);
                    }
                    saveThemeSettings();
                    resetEngineForCleanStart(true);
                } catch(Exception e) {
                    //
                }
            }
            
            // Initialization continues either way.
            startCompositionInitialization();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleSingleTap();
            return true;

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            handleDoubleTap(e);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    private class CustomMediaTransferObserver extends MediaTransferObserver {

        @Override
        public void handleNotification(String notification, Object object, Object sender) {

            if (notification.equals("transfer.state.change")) {
                Transfer t = (Transfer)sender;

                if (StoryEditor.this.isPageBoundToMediaEntity(t.getSourceItem())) {

                    // Uploads are dispatched on flag and state values; other transfers only report
                    // completion.
                    if (t.getLocalDeviceFlags() == 8) {
                        switch (t.getState()) {
                            case 2:
                                onCloudUploadStarted();
                                break;

                            case 4:
                                onCloudUploadCompleted();
                                break;

                            case 5:
                            case 6:
                                onCloudUploadFailed();
                                break;

                            default:
                                break;
                        }
                    } else if (t.getState() == 4) {
                        onTransferCompleted();
                    }

                }
            }

            // The base observer always gets the notification.
            super.handleNotification(notification, object, sender);
        }
    }

    private void onCloudUploadStarted() {
        
    }
    private void onCloudUploadFailed() {
        
    }
    private void onCloudUploadCompleted() {
        
    }
    private void onTransferCompleted() {
        
    }

    /**
     * Computes the position of the watermark relative to the playback surface.<br/>
     * (invoked from main ui thread)
     */
    private class UpdateWatermarkPositionRunnable implements Runnable {

        private int mWidthOffset;
        private int mHeightOffset;

        private int mNavBarHorizontalOffset;
        private int mNavBarVerticalOffset;

        private Point mDisplayPosition;
        private boolean mHasNavBar;

        UpdateWatermarkPositionRunnable() {
            // Display size and frame size are read when the runnable is created and again on
            // orientation changes.
            mHasNavBar = ViewUtils.isMultiWindow(mActivity);
            initDisplay(false);
        }

        void initDisplay(boolean updatePosition) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            mDisplayPosition = new Point();
            display.getRealSize(mDisplayPosition);
            // Size comes from the backup frame, so it stays available after the watermark is
            // disabled.
            mWidthOffset = mWatermarkOverlayBackupRef.getWidth();
            mHeightOffset = mWatermarkOverlayBackupRef.getHeight();

            if (mHasNavBar) {
                Point navBarPoint = ViewUtils.getNavigationBarSize(mActivity);
                if (navBarPoint.x > navBarPoint.y) {
                    mNavBarVerticalOffset = 0;
                    mNavBarHorizontalOffset = 0;
                } else {
                    mNavBarHorizontalOffset = 0;
                    mNavBarVerticalOffset = 0;
                }
            }

            if (updatePosition) {
                updatePosition();
            }
        }

        @Override
        public void run() {
            updatePosition();
        }
        /**
         * @param surfaceWidth - actual surface width
         * @param surfaceHeight - actual surface height
         */
        void setSurfacePosition(int surfaceWidth, int surfaceHeight) {
            // Writes the editor's surface size fields.
            mSurfaceWidth = surfaceWidth;
            mSurfaceHeight = surfaceHeight;
        }

        private void updatePosition() {

            if (mWatermarkOverlay == null || mActivity == null) {
                return;
            } else {
                int x = 0;
                int y;

                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)mWatermarkOverlay.getLayoutParams();

                // E.g. display 1080 x 1920 with a 1080 high surface: TOP_LEFT gives y = 420, x =
                // 0; BOTTOM_CENTER with a 200 x 60 frame gives y = 1440, x = 440.
                if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.TOP_LEFT) {
                    y = (mDisplayPosition.y - mSurfaceHeight) / 2;
                } else if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.TOP_RIGHT) {
                    y = (mDisplayPosition.y - mSurfaceHeight) / 2;
                    x = mDisplayPosition.x - mWidthOffset - mNavBarHorizontalOffset;
                } else {
                    if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.BOTTOM_CENTER) {
                        y = mDisplayPosition.y - (mDisplayPosition.y - mSurfaceHeight) / 2 - mHeightOffset;
                        x = (mDisplayPosition.x - mWidthOffset) / 2;
                    } else {
                        y = mDisplayPosition.y - (mDisplayPosition.y - mSurfaceHeight) / 2 - mHeightOffset - mNavBarVerticalOffset;

                        if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.BOTTOM_LEFT) {
                            x = 0;
                        } else {
                            x = mDisplayPosition.x - mWidthOffset - mNavBarHorizontalOffset;
                        }
                    }
                }

                // Only left and top margins change.
                marginLayoutParams.setMargins(x, y, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);

                mWatermarkOverlay.setLayoutParams(marginLayoutParams);
            }
        }

    }

}

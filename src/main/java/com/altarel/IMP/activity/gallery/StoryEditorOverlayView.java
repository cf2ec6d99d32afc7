/*
 * Hosts the story editor's center overlays: a start-playback button, a recording countdown,
 * recording-completed and recording-paused panels, a share button shown while playback is paused,
 * and a postroll panel with artwork. Each show method first calls hideInternal so that only one
 * group is up at a time, then fades its group in and makes this container visible. Each hide
 * method returns early when its group is not visible; otherwise it hides both the group and the
 * container. Button clicks go to the StoryEditor, and configuration read once in init decides
 * which share and save buttons appear.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.UIStyleKit;
import com.altarel.RealTimesSDK.R;

public class StoryEditorOverlayView extends FrameLayout implements View.OnClickListener
{
    /**
     * Fade length for the postroll panel and the paused-playback share button; the other groups
     * use the animator's default duration.
     */
    private static final long CENTER_OVERLAY_ANIM_DURATION = 350; // ms
    private static final float ALPHA_OFF = 0f;
    private static final float ALPHA_ON = 1f;
    private static final int OVERLAY_SHARE_BUTTON_ALPHA = 240;
    private View mStartPlaybackButton;
    private View mRecordingCompletedFrame;
    private View mRecordingCompletedRecordAgain;
    private View mRecordingCompletedSave;
    private View mRecordingPausedFrame;
    private View mRecordingPausedRecordAgain;
    private View mRecordingPausedResumeRecording;
    private View mRecordingPausedSave;
    private View mPausedPlaybackShareButton;
    private View mPostrollFrame;
    private ImageView mPostrollArtworkThumbnail;
    private View mPostrollShareButton;
    private View mPostrollSaveButton;
    private View mPostrollEditScenesButton;
    private TextView mRecordingStartingCountdownText;
    private StoryEditor mStoryEditor;
    
    private View mRecordingCountDownFrame;
    private CountdownTimer mCountDownTimer;
    /**
     * Set by showPlaybackCompletionOverlay, cleared by hidePlaybackCompletionOverlay, and read
     * through isPlaybackCompletionOverlayActive.
     */
    private boolean mIsPostrollOverlayVisible;
    /**
     * These visibility flags are computed once in init, so configuration changes made later do not
     * reach this view.
     */
    private boolean mIsPostrollSaveButtonVisible;
    private boolean mIsPostrollShareItButtonVisible;
    private boolean mIsShareOverlayButtonVisible;
    
    public StoryEditorOverlayView(Context context)
    {
        this(context, null);
    }
    
    public StoryEditorOverlayView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /**
     * Inflates the overlay layout into this view before init looks up the children, so every id
     * that init uses must exist in that layout.
     */
    public StoryEditorOverlayView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.story_editor_overlay, this);
        init();
    }
    
    /**
     * Must be set before any button is clicked or a countdown ends, because both paths call the
     * editor without a null check.
     */
    public void setStoryEditor(StoryEditor editor)
    {
        mStoryEditor = editor;
    }
    
    private void init() 
    {
        // Initial Playback Button
        mStartPlaybackButton = findViewById(R.id.start_presentation_button);
        mStartPlaybackButton.setBackground(PlaceholderImages.getLargeGalleryButtonDrawable());
        mStartPlaybackButton.setOnClickListener(this);
        
        mRecordingStartingCountdownText = (TextView)findViewById(R.id.countdown_text);
        
        mRecordingCountDownFrame = findViewById(R.id.recording_countdown_frame);
        
        // Recording Completed Overlay - End of a recording
        mRecordingCompletedFrame = findViewById(R.id.recording_done_frame);
        mRecordingCompletedRecordAgain = findViewById(R.id.completed_record_again);
        mRecordingCompletedRecordAgain.setBackground(UIStyleKit.recordingButtonBackground());
        mRecordingCompletedRecordAgain.setOnClickListener(this);
        mRecordingCompletedSave = findViewById(R.id.completed_save);
        mRecordingCompletedSave.setBackground(UIStyleKit.recordingButtonBackground());
        mRecordingCompletedSave.setOnClickListener(this);
        
        // Recording Paused Overlay
        mRecordingPausedFrame = findViewById(R.id.recording_paused_frame);
        mRecordingPausedRecordAgain = findViewById(R.id.record_again_button);
        mRecordingPausedRecordAgain.setBackground(UIStyleKit.recordingButtonBackground());
        mRecordingPausedRecordAgain.setOnClickListener(this);
        mRecordingPausedSave = findViewById(R.id.paused_save_button);
        mRecordingPausedSave.setBackground(UIStyleKit.recordingButtonBackground());
        mRecordingPausedSave.setOnClickListener(this);
        mRecordingPausedResumeRecording = findViewById(R.id.resume_recording_button);
        mRecordingPausedResumeRecording.setBackground(UIStyleKit.recordingButtonBackground());
        mRecordingPausedResumeRecording.setOnClickListener(this);
        
        // Share Button (slightly transparent)
        mPausedPlaybackShareButton = findViewById(R.id.share_your_story_button);
        mPausedPlaybackShareButton.setBackground(PlaceholderImages.getSmallGalleryButtonDrawable(OVERLAY_SHARE_BUTTON_ALPHA));
        mPausedPlaybackShareButton.setOnClickListener(this);
        
        // Completed Playback - Postroll Overlay
        mPostrollFrame = findViewById(R.id.postroll_frame);
        mPostrollArtworkThumbnail = (ImageView)findViewById(R.id.artwork_image);
        mPostrollShareButton = findViewById(R.id.share_it_button);
        mPostrollShareButton.setBackground(PlaceholderImages.getLargeGalleryButtonDrawable());
        mPostrollShareButton.setOnClickListener(this);
        
        // decide on what buttons to enable.
        final AppConfig config = ConfigManager.getConfig();
        
        // Show the "share it" button in the Post roll if sharing is configured for the postroll.
        mIsPostrollShareItButtonVisible = config.isSharingEnabled() && config.isPostrollShareEnabled();
        
        // Show overlay "share" button if sharing is configured for the main overlay.
        mIsShareOverlayButtonVisible = config.isSharingEnabled() && config.isOverlayShareEnabled();
        
        // Show the save button if it is configured to be enabled and
        // the "share it" button is not visible.
        mIsPostrollSaveButtonVisible = !mIsPostrollShareItButtonVisible && config.isSaveEnabled();
        // Example: with sharing and postroll sharing both on, the share-it button shows and the
        // save button stays hidden even when saving is enabled; with postroll sharing off and
        // saving on, only the save button shows.
        mPostrollShareButton.setVisibility(mIsPostrollShareItButtonVisible ? View.VISIBLE : View.GONE);
        mPausedPlaybackShareButton.setVisibility(mIsShareOverlayButtonVisible ? View.VISIBLE : View.GONE);
        
        mPostrollSaveButton = findViewById(R.id.save_it_button);
        mPostrollSaveButton.setBackground(PlaceholderImages.getLargeGalleryButtonDrawable());
        mPostrollSaveButton.setOnClickListener(this);
        mPostrollSaveButton.setVisibility(mIsPostrollSaveButtonVisible ? View.VISIBLE : View.GONE);
        
        mPostrollEditScenesButton = findViewById(R.id.edit_scenes_button);
        mPostrollEditScenesButton.setBackground(PlaceholderImages.getGalleryButtonDrawable());
        mPostrollEditScenesButton.setOnClickListener(this);
        
        // Enabled state is set separately from visibility, so a visible share button is still
        // disabled when the share action is unavailable.
        mPausedPlaybackShareButton.setEnabled(config.isShareActionAvailable());
        mPostrollShareButton.setEnabled(config.isShareActionAvailable());
    }
    
    @Override
    public void onClick(View v)
    {
        // Clicks are matched by view identity. The two record-again buttons, the completed and
        // paused save buttons, and the two share buttons each lead to a shared editor action,
        // while the postroll save button has its own action.
        if (v == mStartPlaybackButton)
        {
            mStoryEditor.handlePlaybackAction();
        }
        else if ((v == mRecordingCompletedRecordAgain) || (v == mRecordingPausedRecordAgain))
        {
            mStoryEditor.handleRecordAgainAction();
        }
        else if ((v == mRecordingCompletedSave) || (v == mRecordingPausedSave))
        {
            mStoryEditor.handleCommitRecordingAction();
        }
        else if (v == mRecordingPausedResumeRecording)
        {
            mStoryEditor.handleResumeRecordingAction();
        }
        else if (v == mPostrollSaveButton)
        {
            mStoryEditor.onSaveAction();
        }
        else if ((v == mPostrollShareButton) || (v == mPausedPlaybackShareButton))
        {
            mStoryEditor.handleShareButton();
        }
        else if (v == mPostrollEditScenesButton)
        {
            mStoryEditor.onEditedScenes();
        }
    }
    
    public boolean isPlaybackCompletionOverlayActive()
    {
        return mIsPostrollOverlayVisible;
    }
    
    /**
     * Hides every group; the container ends GONE only if some group was visible, since each hide
     * returns early otherwise.
     */
    public void hide()
    {
        hideInternal();
    }
    
    /**
     * Creates a 3000 ms timer that ticks every 1000 ms and stores it, so resetCountDownTimer,
     * pauseTimer and resumeTimer act on this timer.
     */
    public void startRecordingCountdown()
    {
        mCountDownTimer = new CountdownTimer(3000L, 1000L,
                new CountdownTimer.TickHandler()
                {
                    @Override
                    public void onTick(final long val)
                    {
                        // View.post runs the label update on the UI thread through this view's
                        // message queue.
                        post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mRecordingStartingCountdownText.setText(String.valueOf(val));
                            }
                        });
                    }
                    
                    @Override
                    public void onCountdown()
                    {
                        post(new Runnable()
                        {
                            public void run()
                            {
                                // Null when resetCountDownTimer ran before this posted runnable,
                                // so the timer is cleaned up only once.
                                if (mCountDownTimer != null)
                                {
                                    mRecordingStartingCountdownText.setText("");
                                    mCountDownTimer.doCleanup();
                                    mCountDownTimer = null;
                                }
                            }
                        });
                        // These two calls run immediately in the callback, before the posted
                        // cleanup above, so the editor is notified while the timer field is still
                        // set.
                        hideInternal();
                        mStoryEditor.onRecordingCountdown();
                    }
                    
                });
        mCountDownTimer.start();
    }
    
    public void showPlaybackCompletionOverlay()
    {
        hideInternal();
        mIsPostrollOverlayVisible = true;
        // Visibility switches at once while alpha animates up from the value the last hide left,
        // which produces the fade-in.
        mPostrollFrame.animate().setDuration(CENTER_OVERLAY_ANIM_DURATION).alpha(ALPHA_ON);
        mPostrollFrame.setVisibility(View.VISIBLE);
        mPostrollArtworkThumbnail.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }
    
    public void hidePlaybackCompletionOverlay()
    {
        // Returning when the panel is not up keeps this call from hiding the container while
        // another group is showing.
        if(!isVisible(mPostrollFrame))
        {
            return;
        }
        mIsPostrollOverlayVisible = false;
        // The view goes GONE at once, so this fade is not seen; it leaves alpha at zero, and the
        // next show fades in from there.
        mPostrollFrame.animate().alpha(ALPHA_OFF);
        mPostrollFrame.setVisibility(View.GONE);
        mPostrollArtworkThumbnail.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }
    
    public void showStartupOverlay()
    {
        hideInternal();
        mStartPlaybackButton.animate().alpha(ALPHA_ON);
        mStartPlaybackButton.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }
    
    public void hideStartupOverlay()
    {
        if(!isVisible(mStartPlaybackButton))
            return;
        mStartPlaybackButton.animate().alpha(ALPHA_OFF);
        mStartPlaybackButton.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    /**
     * Stops and drops the timer so that a pending onCountdown runnable finds it null; does nothing
     * when no timer exists.
     */
    public void resetCountDownTimer()
    {
        if (mCountDownTimer != null)
        {
        	mCountDownTimer.doCleanup();
        	mCountDownTimer = null;
        }
    }
    
    /**
     * Pausing and resuming do nothing when no countdown timer is stored.
     */
    public void pauseTimer()
    {
        if (mCountDownTimer != null)
        {
            mCountDownTimer.pause();
        }
    }
    
    public void resumeTimer()
    {
        if (mCountDownTimer != null)
        {
            mCountDownTimer.resume();
        }
    }
    
    public void showRecordingCompletionOverlay()
    {
        hideInternal();
        mRecordingCompletedFrame.animate().alpha(ALPHA_ON);
        mRecordingCompletedFrame.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }
    
    private boolean isVisible(View v) 
    {
        return v.getVisibility() == View.VISIBLE;
    }

    public void hideRecordingCompletionOverlay()
    {
        if(!isVisible(mRecordingCompletedFrame))
        {
            return;
        }
        mRecordingCompletedFrame.animate().alpha(ALPHA_OFF);
        mRecordingCompletedFrame.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }
    
    public void showRecordingPausedOverlay()
    {
        hideInternal();
        mRecordingPausedFrame.animate().alpha(ALPHA_ON);
        mRecordingPausedFrame.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }
    
    public void hideRecordingPausedOverlay()
    {
        if(!isVisible(mRecordingPausedFrame))
        {
            return;
        }
        mRecordingPausedFrame.animate().alpha(ALPHA_OFF);
        mRecordingPausedFrame.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }
    
    public void showCountdownOverlay()
    {
        hideInternal();
        mRecordingCountDownFrame.animate().alpha(ALPHA_ON);
        mRecordingCountDownFrame.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }
    
    public void hideCountdownOverlay()
    {
        if (!isVisible(mRecordingCountDownFrame))
        {
            return;
        }
        mRecordingCountDownFrame.animate().alpha(ALPHA_OFF);
        mRecordingCountDownFrame.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }
    
    public void showPlaybackPausedOverlay()
    {
        hideInternal();
        // With the overlay share button configured off, only the empty container becomes visible
        // here.
        if (mIsShareOverlayButtonVisible)
        {
            mPausedPlaybackShareButton.setVisibility(View.VISIBLE);
            mPausedPlaybackShareButton.animate().alpha(ALPHA_ON).setDuration(CENTER_OVERLAY_ANIM_DURATION);
        }
        setVisibility(View.VISIBLE);
    }
    
    public void hidePlaybackPausedOverlay()
    {
        // Keyed on the share button, so when that button is configured off this hide does nothing
        // and the container keeps its current visibility.
        if (!isVisible(mPausedPlaybackShareButton))
        {
            return;
        }
        mPausedPlaybackShareButton.animate().alpha(ALPHA_OFF);
        mPausedPlaybackShareButton.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }
    
    /**
     * With uiThreadDispatched set, the bitmap is applied later on the thumbnail's UI queue and a
     * null bitmap is skipped. Otherwise it is applied immediately on the calling thread and a null
     * is passed through as is.
     */
    public void setArtworkImage(final Bitmap artwork, boolean uiThreadDispatched)
    {
        if (mPostrollArtworkThumbnail != null)
        {
            if (uiThreadDispatched)
            {
                mPostrollArtworkThumbnail.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The field and the bitmap are checked again because the runnable runs
                        // later than the post call.
                        if ((mPostrollArtworkThumbnail != null) && (artwork != null))
                        {
                            mPostrollArtworkThumbnail.setImageBitmap(artwork);
                        }
                    }
                });
            }
            else
            {
                mPostrollArtworkThumbnail.setImageBitmap(artwork);
            }
        }
    }
    
    /**
     * Calls all six hides; each returns early unless its group is visible, so the container is set
     * GONE only when at least one group was up.
     */
    private void hideInternal() {
        hideStartupOverlay();
        hidePlaybackCompletionOverlay();
        hidePlaybackPausedOverlay();
        hideRecordingCompletionOverlay();
        hideRecordingPausedOverlay();
        hideCountdownOverlay();
    }
    
}

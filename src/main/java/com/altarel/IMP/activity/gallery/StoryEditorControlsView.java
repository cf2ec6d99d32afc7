/*
 * Drives the story editor's bottom controls and switches between a playback frame (play/pause,
 * volume, seek bar, position and duration text) and a recording frame (record button, progress
 * bar, texts). User input goes to the StoryEditor given by setStoryEditor. The editor sends state
 * back through setPlaybackState, onPlaybackProgressUpdate and animateRecordingButton. The mode
 * flag set by setPlaybackMode or setRecordingMode decides which frame's widgets each update
 * touches, and the playback state decides whether progress and text are refreshed at all. A
 * seek-bar drag is reported as a preprocess call, a seek for each move, then a postprocess call,
 * and editor progress updates are ignored while the drag lasts.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowInsetsCompat;

import com.altarel.IMP.ui.view.RealTimesRecordingButton;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

public class StoryEditorControlsView extends FrameLayout implements View.OnClickListener, WindowInsetsChangeListener
{
    /**
     * Both the seek bar and the recorder progress bar run from 0 to 100, so progress is a
     * percentage of the duration.
     */
    private static final int MAX_PROGRESS = 100;
    private View mPlayerFrame;
    private View mRecordingFrame;

    private View mPlayerPlayButton;
    private View mPlayerPauseButton;
    private View mPlayerVolumeButton;
    private SeekBar mPlayerSeekBar;
    private TextView mPlayerCurrentPosition;
    private TextView mPlayerDuration;

    private RealTimesRecordingButton mAudioRecorderButton;
    private ProgressBar mAudioRecorderProgressBar;
    private TextView mAudioRecorderCurrentPosition;
    private TextView mAudioRecorderDuration;

    private StoryEditor mStoryEditor;

    /**
     * True from onStartTrackingTouch to onStopTrackingTouch, and onPlaybackProgressUpdate drops
     * editor updates during that time so the thumb stays under the finger.
     */
    private boolean mIsTrackingTouch;
    private boolean mIsExplicitlyDisabled;
    private boolean mIsRecordingMode;
    /**
     * Set when a record click is forwarded and cleared by the next setPlaybackState, so repeated
     * clicks before the editor reports a new state send only one request.
     */
    private boolean mIsRecordingStateBeingChanged;

    /**
     * Read and written under the view's lock by the synchronized accessors, but the posted UI
     * runnable and canUpdateProgress read it directly.
     */
    private StoryEditor.PlaybackState mPlaybackState;

    public StoryEditorControlsView(Context context)
    {
        this(context, null);
    }

    public StoryEditorControlsView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StoryEditorControlsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Inflates the layout into this view itself, and init must run after it because init looks
        // up that layout's children.
        LayoutInflater.from(context).inflate(R.layout.story_editor_controls, this);

        init();
    }

    private void init()
    {
        mPlayerFrame = findViewById(R.id.player_controls_frame);
        mPlayerPlayButton = findViewById(R.id.play_button);
        mPlayerPauseButton = findViewById(R.id.pause_button);
        mPlayerVolumeButton = findViewById(R.id.volume_button);
        mPlayerSeekBar = (SeekBar) findViewById(R.id.media_seek_bar);
        mPlayerCurrentPosition = (TextView) findViewById(R.id.media_position_text_view);
        mPlayerDuration = (TextView) findViewById(R.id.media_duration_text_view);

        mRecordingFrame = findViewById(R.id.recording_controls_frame);
        mAudioRecorderButton = (RealTimesRecordingButton) findViewById(R.id.recording_button);
        mAudioRecorderProgressBar = (ProgressBar) findViewById(R.id.recording_progress_bar);
        mAudioRecorderCurrentPosition = (TextView) findViewById(R.id.recording_position_text_view);
        mAudioRecorderDuration = (TextView) findViewById(R.id.recording_duration_text_view);

        // The recorder progress bar only displays progress: it is disabled and only updateProgress
        // moves it, in recording mode.
        mAudioRecorderProgressBar.setProgress(0);
        mAudioRecorderProgressBar.setEnabled(false);
        mAudioRecorderProgressBar.setMax(MAX_PROGRESS);

        mAudioRecorderButton.setOnClickListener(this);

        mPlayerSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        // setThumb recomputes the thumb offset from the new drawable, so the offset from the
        // layout is saved here and restored after the swap.
        int offset = mPlayerSeekBar.getThumbOffset();

        mPlayerSeekBar.setMax(MAX_PROGRESS);
        mPlayerSeekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.seek_thumb, null));
        mPlayerSeekBar.setThumbOffset(offset);

        mPlayerPlayButton.setOnClickListener(this);
        mPlayerPauseButton.setOnClickListener(this);
        mPlayerVolumeButton.setOnClickListener(this);

        // The view starts in playback mode, with the recording frame hidden.
        setPlaybackMode();
    }

    public void setStoryEditor(StoryEditor viewController)
    {
        mStoryEditor = viewController;
    }

    public void setPlayerControlsVisibility(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the frame's space in the layout, so a mode switch hides
        // one frame without collapsing it.
        mPlayerFrame.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setAudioRecorderControlsVisibility(boolean visible)
    {
        mRecordingFrame.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onClick(View view)
    {
        if (view == mPlayerPlayButton)
        {
            onPlayButtonClick();
        }
        else
        if (view == mPlayerPauseButton)
        {
            onPauseButtonClick();
        }
        else
        if (view == mPlayerVolumeButton)
        {
            onVolumeButtonClick();
        }
        else
        if (view == mAudioRecorderButton)
        {
            onRecordingButtonClick();
        }
    }

    /**
     * Every click stops amplitude updates to the button, and setPauseButtonsVisibility turns them
     * back on when a PLAYING state arrives in recording mode.
     */
    private void onRecordingButtonClick()
    {
        mAudioRecorderButton.setIsReceivingAmplitudeUpdates(false);

        if (!mIsRecordingStateBeingChanged)
        {
            mIsRecordingStateBeingChanged = true;
            mStoryEditor.onRecordingButtonClick();
        }
    }

    public synchronized StoryEditor.PlaybackState getPlaybackState()
    {
        return mPlaybackState;
    }

    /**
     * May be called from any thread: the state is stored under the lock and the widget work is
     * posted to the UI thread. The runnable reads mPlaybackState when it runs, so if two calls
     * land before it runs, both runnables apply the later state.
     */
    public synchronized void setPlaybackState(StoryEditor.PlaybackState playbackState)
    {
        mPlaybackState = playbackState;
        mIsRecordingStateBeingChanged = false;

        post(new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the widget updates if the view was detached before the runnable ran.
                if (isAttachedToWindow())
                {
                    setPauseButtonsVisibility(mPlaybackState == StoryEditor.PlaybackState.PLAYING);

                    if (!mIsExplicitlyDisabled)
                    {
                        // The seek bar is usable only while PLAYING or PAUSED, and only while
                        // setControlsEnabled has not disabled the controls.
                        setSeekBarEnabled((mPlaybackState == StoryEditor.PlaybackState.PLAYING) || (mPlaybackState == StoryEditor.PlaybackState.PAUSED));
                    }

                    // In STOPPED or COMPLETED the texts and the progress keep their last values.
                    if ((mPlaybackState != StoryEditor.PlaybackState.STOPPED) && (mPlaybackState != StoryEditor.PlaybackState.COMPLETED))
                    {
                        setDurationText(IMPUtil.formatDuration(getDuration()));
                        setPositionText(IMPUtil.formatDuration(getCurrentPosition()));
                        updateProgress(mStoryEditor != null ? mStoryEditor.getCurrentPosition() : 0L);
                    }
                }
            }
        });
    }

    public void setPlaybackMode()
    {
        mIsRecordingMode = false;

        setPlayerControlsVisibility(true);
        setAudioRecorderControlsVisibility(false);
    }

    public void setRecordingMode()
    {
        mIsRecordingMode = true;

        setAudioRecorderControlsVisibility(true);
        setPlayerControlsVisibility(false);
    }

    /**
     * Amplitude values are ignored outside recording mode and are otherwise passed to the button
     * unchanged.
     */
    public void animateRecordingButton(int value)
    {
        if (mIsRecordingMode)
        {
            mAudioRecorderButton.setMaxAmplitude(value);
        }
    }

    /**
     * Progress pushed by the editor; it is ignored while the user drags the seek bar so the thumb
     * is not pulled back.
     */
    public void onPlaybackProgressUpdate(long pos, long duration)
    {
        if (mIsTrackingTouch)
        {
            return;
        }

        updateProgress(pos, duration);
    }

    public void setControlsEnabled(boolean isEnabled)
    {
        // This sets mIsExplicitlyDisabled while disabled, so later setPlaybackState calls set the
        // seek bar's enabled state only after the controls are enabled again.
        mIsExplicitlyDisabled = !isEnabled;

        setSeekBarEnabled(isEnabled);
        mPlayerPauseButton.setEnabled(isEnabled);
        mPlayerPlayButton.setEnabled(isEnabled);
    }

    public void setSeekBarEnabled(boolean enabled)
    {
        mPlayerSeekBar.setEnabled(enabled);
    }

    // Private

    private void setPauseButtonsVisibility(boolean isPlaying)
    {
        // In recording mode isPlaying means a recording is in progress and drives the record
        // button's animation. In playback mode it only swaps the visibility of the play and pause
        // buttons.
        if (mIsRecordingMode)
        {
            if (isPlaying)
            {
                mAudioRecorderButton.startRecordingAnimation();
                mAudioRecorderButton.setIsReceivingAmplitudeUpdates(true);
            }
            else
            {
                mAudioRecorderButton.stopRecordingAnimation();
            }
        }
        else {
            mPlayerPauseButton.setVisibility(isPlaying ? VISIBLE : INVISIBLE);
            mPlayerPlayButton.setVisibility(isPlaying ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * mNewCurrentTime lasts for one drag and starts at the current position, so releasing without
     * moving reports that position to onSeekPostprocess.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        private int mNewCurrentTime;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            mIsTrackingTouch = true;
            mNewCurrentTime = (int)getCurrentPosition();
            onSeekPreprocess();
        }

        @Override
        public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
        {
            // fromUser is false for setProgress calls from updateProgress, so progress set by code
            // never triggers a seek.
            if (!fromUser || (mPlayerSeekBar == null))
            {
                return;
            }

            // Maps the 0..100 progress back onto the editor's duration: progress 25 with a
            // duration of 120000 gives 25 * 120000 / 100 = 30000. Each move during a drag issues a
            // seek.
            mNewCurrentTime = progress * (int)getDuration() / seek.getMax();

            onPerformSeek(mNewCurrentTime);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            mIsTrackingTouch = false;
            onSeekPostprocess(mNewCurrentTime);
        }
    };

    private void onPerformSeek(int pos)
    {
        if (mStoryEditor != null)
        {
            mStoryEditor.onDoPerformSeek(pos);
        }
    }

    private void onSeekPostprocess(int pos)
    {
        if (mStoryEditor != null)
        {
            mStoryEditor.onDoSeekPostprocess(pos);
        }
    }

    private void onSeekPreprocess()
    {
        if (mStoryEditor != null)
        {
            mStoryEditor.onDoSeekPreprocess();
        }
    }

    private void onPlayButtonClick()
    {
        mStoryEditor.onPlayButtonClick();
    }

    private void onPauseButtonClick()
    {
        mStoryEditor.onPauseButtonClick();
    }

    private void onVolumeButtonClick()
    {
        // ADJUST_SAME leaves the volume unchanged, and FLAG_SHOW_UI only brings up the system
        // volume panel so the user can change it there.
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Takes the duration from the editor, or 0 if no editor is set.
     */
    private void updateProgress(long pos)
    {
        if (!canUpdateProgress())
        {
            return;
        }

        updateProgress(pos, getDuration());
    }

    private long getDuration()
    {
        return mStoryEditor != null ? mStoryEditor.getDuration() : 0;
    }

    private long getCurrentPosition()
    {
        return mStoryEditor != null ? mStoryEditor.getCurrentPosition() : 0;
    }

    /**
     * A null state, before the first setPlaybackState, also counts as updatable.
     */
    private boolean canUpdateProgress()
    {
        return ((mPlaybackState != StoryEditor.PlaybackState.STOPPED) && (mPlaybackState != StoryEditor.PlaybackState.COMPLETED));
    }

    /**
     * Example: pos 30000 with duration 120000 gives 100 * 30000 / 120000 = 25.
     */
    private void updateProgress(long pos, long duration)
    {
        if (!canUpdateProgress())
        {
            return;
        }

        if (mIsRecordingMode)
        {
            // With duration 0 the recorder bar is set to 0 instead of dividing by zero.
            long progress = (duration > 0) ? (MAX_PROGRESS * pos / duration) : 0;

            mAudioRecorderProgressBar.setProgress((int)progress);
        }
        else
        if ((mPlayerSeekBar != null) && (duration > 0))
        {
            // Runs only when a duration is known; otherwise the seek bar keeps its old progress,
            // but the position text below is still updated.
            long progress = MAX_PROGRESS * pos / duration;

            mPlayerSeekBar.setProgress((int)progress);
        }

        setPositionText(IMPUtil.formatDuration(pos));
    }

    /**
     * The recorder and player frames have separate text views; the current mode picks which one is
     * written, and the other keeps its old text.
     */
    private void setPositionText(String text)
    {
        if (mIsRecordingMode)
        {
            mAudioRecorderCurrentPosition.setText(text);
        }
        else
        {
            mPlayerCurrentPosition.setText(text);
        }
    }

    private void setDurationText(String text)
    {
        if (mIsRecordingMode)
        {
            mAudioRecorderDuration.setText(text);
        }
        else
        {
            mPlayerDuration.setText(text);
        }
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat insets)
    {
        // Applies only the left and bottom system insets as padding and keeps the current top and
        // right padding; the header view applies the top inset.
        setPadding(insets.getSystemWindowInsetLeft(), getPaddingTop(), getPaddingRight(), insets.getSystemWindowInsetBottom());
    }
}

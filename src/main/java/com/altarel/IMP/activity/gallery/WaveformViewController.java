/*
 * Lets the user pick a start point in an audio track by dragging over its waveform while
 * previewing playback. An AudioSampleReader delivers sample data in chunks through callbacks that
 * are posted to the UI thread. The first chunk sets the duration and the starting position and
 * creates the AudioPlayer; every chunk updates the buffer that the WaveformView reads through the
 * DataSource methods. Dragging sets mTargetSeekPositionMS, which the player seeks to when the drag
 * ends and which getStartTime reports back. setAudioTrack and setAudioStartPosition must be called
 * before the controller becomes visible, because onVisible starts the reader with those values.
 */
package com.altarel.IMP.activity.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.realtimes.AudioSampleReader;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.engine.AudioPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.OnCompletionListener;
import com.altarel.IMP.realtimes.engine.OnPreparedListener;
import com.altarel.IMP.realtimes.engine.OnSeekCompleteListener;
import com.altarel.IMP.ui.application.ToastManager;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

public final class WaveformViewController extends ViewController implements View.OnClickListener,
        WaveformView.DataSource, WaveformView.WaveformOnPositionChangeListener, AudioSampleReader.AudioSampleCallback,
        OnPreparedListener, OnCompletionListener, OnSeekCompleteListener {

    /**
     * Durations here are in microseconds: 0.5 s skipped at the start of the sample read, a 300 s
     * segment read past the start position, and a 3 s minimum selectable range.
     */
    private static final long SAMPLE_SKIP_OFFSET_US = 500000;
    private static final long AUDIO_SEGMENT_LENGTH_US = 300000000;
    private static final long MIN_SELECTABLE_RANGE_US = 3000000;

    private static final int PROGRESS_MAX = 100;
    private static final int SHOW_PROGRESS_MSG = 1;
    /**
     * While playing, the played-position marker is refreshed at most five times a second.
     */
    private static final long PROGRESS_CHECK_INTERVAL = 200; // ms

    private AudioPlayer mAudioPlayer;
    private AudioTrack mAudioTrack;
    private AudioSampleReader mAudioSampleReader;
    private AudioSampleReader.AudioSampleInfo mData;
    
    private boolean mIsPlayerPrepared;
    private boolean mIsPositionChangeInProgress;
    private boolean mIsPositionInitializationDone;

    private ImageButton mCancelButton;
    private Button mDoneButton;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mResetPositionButton;
    
    private FadingProgressBar mProgressBar;
    
    private WaveformView mWaveformView;
    private TextView mTrackNameView;
    private String mTrackName;

    /**
     * Polls the player on a fixed interval. Each tick reschedules itself only while
     * canUpdateProgress holds, so the loop ends by itself once playback pauses, a drag begins or
     * the player is released.
     */
    private static final class ProgressHandler extends Handler {
        private final WaveformViewController mController;
        
        public ProgressHandler(WaveformViewController controller) {
            mController = controller;
        }
        
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case SHOW_PROGRESS_MSG:
                    if (mController.canUpdateProgress()) {
                        mController.updateProgress();
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS_MSG), PROGRESS_CHECK_INTERVAL);
                    }
                    break;
            }
        }
    }

    private ProgressHandler mProgressHandler;

    /**
     * mStartPositionUS is the position passed in from outside. mTargetSeekPositionMS is the user's
     * current selection in milliseconds, and mOnPreparedSeekPositionMS is a pending seek for the
     * next prepared player, where 0 means none.
     */
    private long mStartPositionUS;
    private int mTargetSeekPositionMS;
    private int mOnPreparedSeekPositionMS;
    
    private int mDurationMS;
    private long mDurationUS;
    private long mSampleBufferRangeUS;
    private long mPerSampleRangeUS;
    private float[] mSamples;

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Dark_Dialog_Phone;
    }

    @Override
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.waveform_view_dialog, container, false);
        
        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(R.string.audio_selection_title);
        
        mCancelButton = (ImageButton)view.findViewById(R.id.back_button);
        mCancelButton.setOnClickListener(this);

        mDoneButton = (Button)view.findViewById(R.id.right_button);
        mDoneButton.setText(R.string.save);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(this);
        
        mResetPositionButton = (ImageButton)view.findViewById(R.id.reset_audio_position_button);
        mResetPositionButton.setOnClickListener(this);
        mPlayButton = (ImageButton)view.findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);
        mPauseButton = (ImageButton)view.findViewById(R.id.pause_button);
        mPauseButton.setVisibility(View.GONE);
        mPauseButton.setOnClickListener(this);
        mProgressBar = (FadingProgressBar)view.findViewById(R.id.progress_bar);

        mWaveformView = (WaveformView)view.findViewById(R.id.waveform_view);
        mWaveformView.setOnPositionChangeListener(this);
        mWaveformView.setDataSource(this);

        mTrackNameView = (TextView)view.findViewById(R.id.track_name);
        mTrackNameView.setText(mTrackName);

        // Created here, with the views, so that the tracking calls further down can always use
        // mProgressHandler while the view exists.
        mProgressHandler = new ProgressHandler(this);
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        // Queued ticks are removed first so that no tick can reach a released player or a nulled
        // view during teardown.
        if (mProgressHandler != null) {
            // Release all messages
            mProgressHandler.removeCallbacksAndMessages(null);
            mProgressHandler = null;
        }
        
        if (mAudioSampleReader != null) {
            mAudioSampleReader.cancel();
            mAudioSampleReader = null;
        }

        releasePlayer();
        
        cleanupUIReferences();
        
        mCancelButton = null;
        mDoneButton = null;
        mResetPositionButton = null;
        mPlayButton = null;
        mPauseButton = null;
        mProgressBar = null;
        mWaveformView = null;
        mTrackNameView = null;

        super.onDestroyView();
    }

    /**
     * Each call discards any previous player, so calling it from onCompletion yields a fresh
     * player that must be prepared again before seeks and play work.
     */
    private void initializePlayer() {
        releasePlayer();
        mAudioPlayer = new AudioPlayer(mAudioTrack, getActivity(), AudioPlayer.AudioPlayerType.SimpleAudioPlayer, 0.0f);
        mAudioPlayer.setCompletionListener(this);
        mAudioPlayer.setPreparedListener(this);
        mAudioPlayer.setSeekListener(this);
        mAudioPlayer.prepare();
    }

    private void releasePlayer() {
        try {
            if (mAudioPlayer != null) {
                // Listeners are detached before stop and release so that a late callback cannot
                // reach this controller. Any exception while releasing is swallowed.
                mAudioPlayer.setCompletionListener(null);
                mAudioPlayer.setPreparedListener(null);
                mAudioPlayer.setSeekListener(null);
                mAudioPlayer.stop();
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
        } catch (Exception ignored) {}
    }

    private void cleanupUIReferences() {
        if (mWaveformView != null) {
            mWaveformView.setDataSource(null);
        }
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(null);
        }
        if (mDoneButton != null) {
            mDoneButton.setOnClickListener(null);
        } 
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(null);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(null);
        }
        if (mResetPositionButton != null) {
            mResetPositionButton.setOnClickListener(null);
        }
    }

    /**
     * Reapplies the selection, the minimum range, the played marker and the button state to
     * freshly inflated views. Callers check mIsPositionInitializationDone first so the data source
     * already holds data.
     */
    private void restoreWaveformViewState() {
        // Need to make sure that if we got here, the properties of the waveform view were initialized
        mWaveformView.reload();
        mWaveformView.setStartPosition(mTargetSeekPositionMS * 1000L);
        mWaveformView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);
        if (mAudioPlayer != null) {
           mWaveformView.setPlayedPosition(getCurrentPosition());
           updatePlayPauseButtonState(mAudioPlayer.isPlaying());
        }
    }

    @Override
    public void onClick(View view) {
        if (mPlayButton == view || mPauseButton == view) {
            handlePlayPauseButton();
        } else if (mResetPositionButton == view) {
            handleResetPositionButton();
        } else if (mCancelButton == view) {
            dismiss(RESULT_CANCEL);
        } else if (mDoneButton == view) {
            dismiss(RESULT_OK);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The old views are detached from this controller before the view tree is replaced.
        cleanupUIReferences();
        
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        ViewGroup view = (ViewGroup)getView();
        
        view.removeAllViews();
        view.addView(initUI(layoutInflater, view, null));

        if (mWaveformView != null) {
            // Waits 100 ms before restoring, and only restores once the first data chunk has
            // arrived; before that, onDataReady does the initial setup itself.
            mWaveformView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsPositionInitializationDone) {
                        restoreWaveformViewState();
                    }
                }
            }, 100);
        }
    }

    public void setTrackName(String trackName) {
        // null is stored as an empty string. If the view is not built yet, onCreateContentView
        // applies the stored name later.
        mTrackName = trackName != null ? trackName : "";
        if (null != mTrackNameView) {
            mTrackNameView.setText(mTrackName);
        }
    }

    /**
     * Returns the selected start in milliseconds, which may differ from the value given to
     * setAudioStartPosition after the user drags.
     */
    public int getStartTime() {
        return mTargetSeekPositionMS;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        mAudioTrack = audioTrack;
    }

    public void setAudioStartPosition(long audioStartTime) {
        mStartPositionUS = audioStartTime;
        // Converts microseconds to milliseconds, truncating; for example, 7,500,500 us gives 7500
        // ms. The same value is kept as the pending seek that onPrepared applies.
        mTargetSeekPositionMS = (int)(mStartPositionUS / 1000);
        mOnPreparedSeekPositionMS = mTargetSeekPositionMS;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        
        initSampleReader();
    }

    @Override
    public void onPause() {
        if (mAudioPlayer != null) {
            requestPause();
        }
        
        super.onPause();
    }

    private void initSampleReader() {
        // A reader that is still in use is reused; requestNextChunk restarts it for further
        // chunks.
        if (mAudioSampleReader != null) {
            // Already in progress
            return;
        }
        
        showProgressBar();

        // The read ends 300 s past the chosen start. For a start of 10 s the end passed is
        // 310,000,000 us.
        mAudioSampleReader = new AudioSampleReader(mAudioTrack, this,
                SAMPLE_SKIP_OFFSET_US, mStartPositionUS + AUDIO_SEGMENT_LENGTH_US);
        mAudioSampleReader.start();
    }

    private void stopTrackingPlaybackProgress() {
        mProgressHandler.removeMessages(SHOW_PROGRESS_MSG);
    }

    private void startTrackingPlaybackProgress() {
        mProgressHandler.removeMessages(SHOW_PROGRESS_MSG);
        mProgressHandler.sendEmptyMessage(SHOW_PROGRESS_MSG);
    }

    private void updateProgress() {
        if ((mAudioPlayer != null) && (mWaveformView != null) && !mIsPositionChangeInProgress) {
            mWaveformView.setPlayedPosition(getCurrentPosition());
        }
    }

    private long getCurrentPosition() {
        // Converts the player's milliseconds to microseconds and adds 500 us, half a millisecond;
        // for example, 1200 ms becomes 1,200,500 us. With no player it returns 0.
        return (mAudioPlayer == null) ? 0 : mAudioPlayer.getPositionMs() * 1000 + 500;
    }

    private boolean canUpdateProgress() {
        return mAudioPlayer != null && mAudioPlayer.isPlaying() && !mIsPositionChangeInProgress;
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.hide();
        }
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.show();
        }
    }

    private void handleResetPositionButton() {
        if (mIsPlayerPrepared) {
            // Puts the waveform back at the last selected position and seeks the player there. It
            // is ignored until the first onPrepared.
            mWaveformView.setStartPosition(mTargetSeekPositionMS * 1000L);
            mWaveformView.reload();
            mAudioPlayer.seekTo(mTargetSeekPositionMS);
        }
    }

    private void handlePlayPauseButton() {
        if (mIsPlayerPrepared) {
            // Do nothing if we seeking to or past the end of stream
            if (mTargetSeekPositionMS >= mDurationMS) {
                return;
            }
            
            if (mAudioPlayer.isPlaying()) {
                requestPause();
            } else {
                requestPlay();
            }
        }
    }

    private void requestPause() {
        // Both requests first check the player's current state, so repeated calls do not restart
        // tracking or toggle the buttons twice.
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
            stopTrackingPlaybackProgress();
            updatePlayPauseButtonState(false);
        }
    }

    private void requestPlay() {
        if (!mAudioPlayer.isPlaying()) {
            mAudioPlayer.play();
            startTrackingPlaybackProgress();
            updatePlayPauseButtonState(true);
        }
    }

    private void updatePlayPauseButtonState(boolean playing) {
        // Exactly one of the two buttons is visible at a time.
        mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    private void showFirstUsageHintIfNeeded() {
        // The flag is cleared before the toast, so the hint shows at most once while the flag
        // stays false.
        if (IMPUtil.isAudioStartTimeEnabled()) {
            IMPUtil.setAudioStartTimeEnabled(false);
            ToastManager.getInstance().showResource(R.string.select_audio_hint);
        }
    }

    @Override
    public void onPrepared(MediaProducerWrapper mediaProducer, boolean playWhenDone) {
        mIsPlayerPrepared = true;
        
        // Applies the seek stored by setAudioStartPosition or onCompletion. A value of 0 needs no
        // seek.
        if (mOnPreparedSeekPositionMS != 0) {
            mAudioPlayer.seekTo(mOnPreparedSeekPositionMS);
        }
    }

    @Override
    public void onCompletion(MediaProducerWrapper mediaProducer) {
        // Reinitialize the player
        initializePlayer();
        mOnPreparedSeekPositionMS = mTargetSeekPositionMS;
        updatePlayPauseButtonState(false);
    }
    
    @Override
    public void onSeekComplete(MediaProducerWrapper mediaProducer) {
        // Clears the pending seek so that a later prepare does not repeat it, then moves the
        // marker to where the seek landed.
        mOnPreparedSeekPositionMS = 0;
        mWaveformView.setPlayedPosition(getCurrentPosition());
    }

    // AudioSampleReader.AudioSampleCallback
    @Override
    public void onProgressChanged(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    // Progress is a fraction shown as a truncated percentage; for example, 0.427
                    // is shown as 42%.
                    mProgressBar.setText((int)(progress * PROGRESS_MAX) + "%");
                }
            }
        });
    }

    @Override
    public void onDataReady(final AudioSampleReader.AudioSampleInfo info) {
        // Reader callbacks are moved onto the UI thread before any view or field that the waveform
        // reads is touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideProgressBar();

                // Data arriving after the view is destroyed is dropped.
                if (mWaveformView == null) {
                    return;
                }
                
                // Only the first chunk sets the duration, the minimum range and the initial
                // position and creates the player; that first player is not created until data
                // arrives.
                if (!mIsPositionInitializationDone) {

                    mIsPositionInitializationDone = true;

                    mData = info;
                    mDurationUS = mData.getStartTime();
                    mDurationMS = (int)(mDurationUS / 1000);
                    
                    mWaveformView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);
                    mWaveformView.setStartPosition(mStartPositionUS);
                    
                    initializePlayer();
                    
                    showFirstUsageHintIfNeeded();
                }

                mData = info;
                // Every chunk replaces the buffer end, the samples and the time per sample, and
                // reload makes the waveform read them again.
                mSampleBufferRangeUS = mData.getEndTime();
                mSamples = mData.getSamples();
                mPerSampleRangeUS = mData.getStepTime();

                mWaveformView.reload();
            }
        });
    }
    
    @Override
    public void onError(Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
            }
        });
    }

    // WaveformView.WaveformOnPositionChangeListener

    @Override
    public void onPositionChangeWillBegin() {
        // While dragging, the polling stops and updateProgress skips updates, so the marker does
        // not fight the user's drag.
        mIsPositionChangeInProgress = true;
        stopTrackingPlaybackProgress();
    }

    @Override
    public void onPositionChangeDidEnd() {
        mIsPositionChangeInProgress = false;
        if (mAudioPlayer != null) {
            // The seek uses the selection stored by onPositionChange during the drag; tracking
            // restarts but keeps going only if the player is playing.
            mAudioPlayer.seekTo(mTargetSeekPositionMS);
            startTrackingPlaybackProgress();
        }
    }

    @Override
    public void onPositionChange(long position) {
        // Microseconds are truncated to milliseconds; for example, 12,345,678 us becomes 12345 ms.
        mTargetSeekPositionMS = (int)(position / 1000);
    }


    // WaveformView.DataSource

    @Override
    public long getFileDuration() {
        return mDurationUS;
    }

    @Override
    public long getPerSampleRange() {
        return mPerSampleRangeUS;
    }

    @Override
    public long getSampleBufferRange() {
        return mSampleBufferRangeUS;
    }

    @Override
    public boolean hasAvailableDataForTime(long time) {
        // Both ends are inclusive, so a time equal to the buffer end counts as available.
        return (0 <= time && time <= mSampleBufferRangeUS);
    }

    @Override
    public float getSampleAtIndex(int index) {
        // Indexes outside the sample array yield -1 instead of throwing.
        if (index < mSamples.length && index >= 0) {
            return mSamples[index];
        }
        return -1;
    }

    @Override
    public int indexOfSampleAtTime(long time) {
        // Divides the time by the duration of one sample, so with 20,000 us per sample a time of
        // 1,000,000 us maps to index 50. Before any data the step is 0 and -1 is returned.
        return (mPerSampleRangeUS == 0) ? -1 : (int)(time / mPerSampleRangeUS);
    }

    @Override
    public void requestNextChunk() {
        // The reader is restarted to deliver the next chunk through onDataReady, with the spinner
        // shown until it arrives.
        if (mAudioSampleReader != null) {
            showProgressBar();
            mAudioSampleReader.start();
        }
    }

}

/*
 * Counts down on the thread that built it by posting a repeating runnable to a Handler, calling
 * onTick with the remaining whole intervals and then onCountdown once. start posts the first tick
 * immediately, pause drops all queued callbacks, and resume reposts after a full interval.
 * doCleanup releases everything after onCountdown, after which pause and resume do nothing.
 */
package com.altarel.IMP.activity.gallery;

import android.os.Handler;

public class CountdownTimer {

    private TickHandler mTickHandler;
    private Handler mHandler;
    private TickRunnable mTickRunnable;

    public CountdownTimer(long millisInFuture, long countDownInterval, TickHandler tickHandler) {
        this.mTickHandler = tickHandler;
        mHandler = new Handler();
        mTickRunnable = new TickRunnable(millisInFuture, countDownInterval);
    }

    public void doCleanup() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            mTickHandler = null;
            mTickRunnable = null;
        }
    }

    public void pause() {
        if (mTickRunnable != null) {
            mTickRunnable.pause();
        }
    }

    public void resume() {
        if (mTickRunnable != null) {
            mTickRunnable.resume();
        }
    }

    public void start() {
        mHandler.post(mTickRunnable);
    }

    private class TickRunnable implements Runnable {

        private long mTimeOut;
        private long mTickInterval;

        public TickRunnable(long timeout, long tickInterval) {
            mTimeOut = timeout;
            mTickInterval = tickInterval;
        }

        @Override
        public void run() {
            // Example: 3000 ms at a 1000 ms interval gives ticks 3, 2, 1 one second apart, then
            // onCountdown; 2500 ms gives 2, 1, then onCountdown, because integer division drops
            // the remainder. The interval must be nonzero, since it is the divisor.
            final long tickValue = mTimeOut / mTickInterval;
            mTimeOut = Math.max(0, mTimeOut - mTickInterval);

            if (tickValue != 0) {
                mTickHandler.onTick(tickValue);
                mHandler.postDelayed(this, mTickInterval);
            } else {
                mTickHandler.onCountdown();
                doCleanup();
            }
        }

        public void pause() {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        public void resume() {
            if (mHandler != null) {
                // Resuming waits a full interval, so time already spent in the paused interval is
                // not credited.
                mHandler.postDelayed(this, mTickInterval);
            }
        }
    }

    interface TickHandler {

        void onCountdown();

        void onTick(long tickValue);
    }
}

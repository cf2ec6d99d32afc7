package com.altarel.IMP.transfermanager.transfer;

import androidx.annotation.NonNull;

import com.altarel.IMP.transfermanager.MovingAverage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/** Monitors the rate of data transfer for a transfer, using running averages,
 * and periodically notifies the transfer's progress.
 */

public class TransferMonitor implements Runnable {

    private Transfer transfer;
    private long lastPosition;
    private int ticksUntilSample;
    private boolean running = false;
    private boolean paused = false;
    private MovingAverage shortWindow;
    private MovingAverage longWindow;
    private Future<?> pending;

    private int samplesPerWindow    = 10;   // ticks between rate samples (1 sec in total)
    private int normalIntervalMs    = 100;  // milliseconds between ticks, normal rate
    private int slowIntervalMs      = 500;  // milliseconds between ticks, slow rate
    private boolean throttled       = false; // if true, no samples are taken and the slow rate is used


    private static class MonitorThreadFactory implements ThreadFactory {

        /**
         * The counter is shared by all monitors, so threads are named Monitor-1, Monitor-2 and so
         * on across the process.
         */
        private static int threadCount = 1;

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            String name = "Monitor-" + threadCount++;
            return new Thread(runnable, name);
        }
    }

    /**
     * One lazily created pool serves all monitors. After shutdownExecutor, the next getExecutor
     * creates a new one.
     */
    private static ExecutorService executor;

    /** Constructor- Sets up a transfer rate monitor at the default values.
     *
     * @param transfer  the transfer whose resume offset is sampled
     */

    public TransferMonitor(Transfer transfer) {
        this.transfer = transfer;
        throttled = false;
        // The short window averages 5 samples and the long one 15. With one sample roughly per
        // second, that is about 5 s and 15 s of history.
        shortWindow = new MovingAverage(5);
        longWindow = new MovingAverage(15);
        getExecutor();
    }

    /**
     * Synchronized with the sampling in run, which reads and updates lastPosition.
     */
    public synchronized void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }

    /** Sets a new sample interval, based on the size of the file downloading -
     * the bigger the file, the longer the interval.
     *
     * @param fileSize size of the file being downloaded, in bytes
     */

    public synchronized void setSampleInterval(long fileSize) {

        int interval;
        float bytes = fileSize;

        // scale the size into 0.1 - 1.0 and map it onto 100ms - 1000ms
        float sizeInGB = Math.max(Math.min(bytes / 131072000, 1.0f), 0.1f);
        interval = (int)Math.ceil(1000f * sizeInGB);

        // round up to a multiple of 100ms, then map to 100, 200, 500 or 1000ms
        interval = ((interval + 99) / 100) * 100;
        // The mapping leaves only 100, 200, 500 or 1000 ms, so 1000 / interval is whole and one
        // sample still spans about one second: 200 ms gives 5 ticks.
        switch(interval) {
            case 300:
                interval = 200;
                break;
            case 400:
            case 600:
            case 700:
                interval = 500;
                break;
            case 800:
            case 900:
                interval = 1000;
                break;
            default:
                break;
        }
        normalIntervalMs = interval;
        samplesPerWindow = 1000 / normalIntervalMs;
    }

    /** Initializes the running average and starts monitoring.
     *
     */

    public void start() {
        shortWindow.reset();
        longWindow.reset();
        // Zero makes the first tick take a sample right away.
        ticksUntilSample = 0;
        running = true;
        paused = false;
        pending = getExecutor().submit(this);
    }

    /** Halts monitoring.
     */

    public void stop() {
        running = false;
        if (pending != null) {
            // cancel(true) interrupts the sleep, so the loop sees running == false without waiting
            // out the interval.
            pending.cancel(true);
            pending = null;
        }
    }

    /** Pauses monitoring until resume() is called.
     */

    public void pause() {
        // While paused the thread keeps looping, but it neither samples nor notifies.
        paused = true;
    }

    /** Clears the pause.
     */

    public void resume() {
        paused = false;
    }

    /** Wakes up every {#normalIntervalMs} milliseconds, collects a rate sample every
     * {#samplesPerWindow} ticks, and notifies the transfer's progress.
     */

    @Override
    public void run() {
        while (running && !Thread.currentThread().isInterrupted()) {
            if (!paused) {

                if (!throttled) {

                   synchronized (this) {
                        if (ticksUntilSample == 0) {
                            long position = transfer.getResumeOffset();
                            // A position that went backwards, for example after a restart, counts
                            // as 0 bytes rather than a negative rate.
                            long bytes = Math.max(0, position - lastPosition);
                            lastPosition = position;

                            // feed the bytes transferred since the last sample to both averages
                            shortWindow.add(bytes);
                            longWindow.add(bytes);
                            ticksUntilSample = samplesPerWindow;
                        }
                        ticksUntilSample--;
                   }
                }

                // at this point, we notify regardless of whether we collect or not
                if (running && !paused) {
                    transfer.notifyProgress();
                }
            }
            try {
                Thread.sleep(throttled ? slowIntervalMs : normalIntervalMs); // milliseconds
            } catch (InterruptedException myErr) {
                // interrupted by stop() or shutdownExecutor(); keep the flag so the loop condition ends the thread
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Returns the current short rate average, in bytes/sec
     *
     * @return  Weighted average rate, in bytes/second
     */

    public float getShortAverage() {
        return shortWindow.getAverage();
    }

    /** Returns the current long rate average, in bytes/sec
     *
     * @return  Weighted average rate, in bytes/second
     */

    public float getLongAverage() {
        return longWindow.getAverage();
    }

    /** Returns true if sufficient samples have been taken and the
     * current short rate average is valid.
     *
     * @return True if we've accumulated enough samples to calculate
     */

    public boolean isShortReady() {
        return shortWindow.isFull();
    }

    /** Returns true if sufficient samples have been taken and the
     * current long rate average is valid.
     *
     * @return True if we've accumulated enough samples to calculate
     */

    public boolean isLongReady() {
        return longWindow.isFull();
    }


    public static void shutdownExecutor() {
        if (executor != null) {
            // shutdownNow interrupts every running monitor thread in the shared pool.
            executor.shutdownNow();
            executor = null;
        }
    }

    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new MonitorThreadFactory());
        }
        return executor;
    }

}

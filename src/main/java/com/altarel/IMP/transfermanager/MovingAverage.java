/*
 * Keeps a running mean over the last n samples in a circular buffer. The sum is updated by
 * subtracting the overwritten sample and adding the new one.
 */
package com.altarel.IMP.transfermanager;

public class MovingAverage {
    private float[] samples;
    private int    index;
    private int    count;
    private float  sum;
    private float  average;

    public MovingAverage(int n) {
        samples = new float[n];
        reset();
    }

    public float getAverage() {
        return average;
    }

    public void add(float value) {
        // The first sample after construction or reset fills every slot, so the average starts at
        // that value instead of being pulled toward zero. With n = 4, adding 8 then 4 gives
        // averages of 8 then 7.
        if (count == 0) {
            fill(value);
        }

        ++count;

        sum -= samples[index];
        sum += value;
        average = sum / samples.length;

        samples[index] = value;
        index = nextIndex(index);
    }

    public void reset() {
        index = count = 0;
        sum = average = 0;
    }

    /**
     * True once n samples have been added since the last reset, which means every prefilled slot
     * has been replaced.
     */
    public boolean isFull() {
        return count >= samples.length;
    }

    private void fill(float value) {
        for (int i = 0; i < samples.length; ++i) {
            samples[i] = value;
        }
        sum = value * samples.length;
        average = value;
    }

    private int nextIndex(int i) {
        int next = i + 1;
        return (next >= samples.length) ? 0 : next;
    }
}

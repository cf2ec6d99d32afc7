/*
 * Turns the twelve normalized block scores from BlockSharpness, sampled at every pixel, into one
 * sharpness value that is computed once and cached.
 */
package com.altarel.realtimes.curation.selection;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.PrintWriter;
import java.util.Arrays;

public class SharpnessScore extends BlockSharpness {

    private Float cachedScore;
    private PrintWriter debugWriter;
    private float blockThreshold = -0.7f;


    public SharpnessScore(Bitmap bitmap) {
        super(bitmap, 1);
    }

    @Override
    public float getScore() {
        if (cachedScore == null) {
            cachedScore = computeScore();
        }
        return cachedScore;
    }

    private float computeScore() {
        float[] values = computeBlockScores();

        StringBuilder buf = new StringBuilder();
        for (float f : values) {
            buf.append(f+" ");
        }
        
        // Block scores go to debugWriter when one is set, otherwise to the verbose log.
        if(debugWriter!=null)
            debugWriter.println("Normalized block scores: "+buf.toString());
        else
            Log.v("RP-VideoCuration","Normalized block scores: "+buf.toString());
        // After an ascending sort: if at least 8 of the 12 blocks exceed -0.7, the mean of the 8
        // highest (indices 4 to 11) is returned; otherwise the mean of the 5 lowest (indices 0 to
        // 4), so a mostly soft image is judged by its weakest blocks.
        Arrays.sort(values);
        int aboveThreshold = 0;
        for (float f : values)
            aboveThreshold += (f > blockThreshold ? 1 : 0);
        float sum = 0;
        if (aboveThreshold >= 8) {
            for (int i = 4; i < 12; i++)
                sum += values[i];
            return sum / 8;
        } else {
            for (int i = 0; i <= 4; i++)
                sum += values[i];
            return sum / 5;
        }
    }
}

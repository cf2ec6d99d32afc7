/*
 * Holds the per-photo measurements gathered by PhotoAnalysis and derives the values read through
 * AnalysisResult: a vivacity-weighted, re-normalized sharpness, the raw vivacity, the signature
 * and one combined face probability.
 */
package com.altarel.realtimes.curation.selection;

import com.altarel.realtimes.Signature;

public class LocalPhotoAnalysis implements AnalysisResult {
    private float sharpness;
    private float vivacity;
    private Signature signature;
    private float[] faceConfidences;

    public LocalPhotoAnalysis(float sharpness,  float vivacity, Signature signature, float[] confidences) {
        this.sharpness = sharpness;
        this.vivacity = vivacity;
        this.signature = signature;
        this.faceConfidences = confidences;
    }

    /**
     * Undoes the 0.73 mean and 0.157 deviation that BlockSharpness applies, then scales by
     * vivacity: sharpness 0 with vivacity 20 gives 14.6, which getSharpness maps to about -0.13.
     */
    private float combinedScore() {
        return (0.73f + 0.157f*sharpness)*vivacity;
    }

    @Override
    public float getSharpness() {
        return normalize(combinedScore());
    }

    @Override
    public float getVivacity() {
        return vivacity;
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "LocalPhotoAnalysis [sharpness=" + sharpness
                + ", total=" + sharpness * vivacity + "]";
    }

    @Override
    public float getFaces() {
        // Chance that at least one detection is a face, treating confidences as independent: 0.5
        // and 0.5 leave 0.25, giving 0.75; null or empty gives 0.
        float ret = 1;
        if(faceConfidences!=null) 
            for(float c : faceConfidences)
                ret*=(1-c);
        return 1-ret;
    }

    private float normalize(float x) {
        float mean = 15.829f;
        float stdDev = 9.119f;
        return (x - mean) / stdDev;
    }
}

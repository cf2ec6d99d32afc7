/*
 * Runs the individual analyzers on one bitmap and gathers their outputs into a LocalPhotoAnalysis.
 * Each analyzer is created on the first call to its getter and kept for later calls, so the bitmap
 * must stay usable until every getter that will be called has run.
 */
package com.altarel.realtimes.curation.selection;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;

public class PhotoAnalysis {
    private SharpnessMetric sharpnessScorer = null;
    private VivacityCalculator vivacityCalculator = null;
    private SignatureExtractor signatureExtractor = null;
    private BitmapFaceDetector faceDetector = null;
    private Bitmap bitmap;

    public PhotoAnalysis(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public float getSharpness() {
        if(sharpnessScorer == null) {
            sharpnessScorer = new SharpnessScore(bitmap);
        }
        return sharpnessScorer.getScore();
    }

    public float getVivacity() {
        if(vivacityCalculator == null) {
            vivacityCalculator = new VivacityCalculator(bitmap);
        }
        return vivacityCalculator.getVivacity();
    }

    public Signature getSignature() {
        if(signatureExtractor == null) {
            signatureExtractor = new SignatureExtractor(bitmap);
        }
        return signatureExtractor.extract();
    }

    public float[] getFaces() {
        if(faceDetector == null) {
            faceDetector = new BitmapFaceDetector(bitmap);
        }
        // detect() is called once for the length and again for each index; confidences are copied
        // in detection order.
        float[] fs = new float[faceDetector.detect().length];
        for(int i = 0; i < faceDetector.detect().length; i++) {
            fs[i] = faceDetector.detect()[i].confidence();
        }
        return fs;
    }

    public AnalysisResult buildResult() {
        // Runs all four analyses, including face detection and hashing, if they have not run yet.
        return new LocalPhotoAnalysis(getSharpness(), getVivacity(), getSignature(), getFaces());
    }

    @Override
    public String toString() {
        return "Sharpness: " + getSharpness() + "\nVivacity: " + getVivacity() +
                "\nFaces: " + getFaces().length;
    }
}

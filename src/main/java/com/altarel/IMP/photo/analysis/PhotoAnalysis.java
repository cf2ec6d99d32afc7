/*
 * Runs image measurements on one bitmap. Each calculator is created on its first request and kept
 * for later calls. toResult gathers sharpness, vivacity, signature and faces into a
 * LocalPhotoAnalysis. getFaces returns an empty array, so results built here have a face score of
 * 0, and hasFace is false.
 */
package com.altarel.IMP.photo.analysis;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;
import com.altarel.realtimes.curation.selection.SharpnessScore;
import com.altarel.realtimes.curation.selection.SignatureExtractor;
import com.altarel.realtimes.curation.selection.VivacityCalculator;

public class PhotoAnalysis {

	private Bitmap bitmap;
	private SharpnessScore sharpnessCalculator = null;
	private VivacityCalculator vivacityCalculator = null;
	private SignatureExtractor faceDetector = null;

	public PhotoAnalysis(Bitmap bm) {
		this.bitmap = bm;
	}

	public float getSharpness() {
		if(this.sharpnessCalculator == null) {
			this.sharpnessCalculator = new SharpnessScore(this.bitmap);
		}
		// The calculator is reused, but getScore is invoked again on every call.
		return this.sharpnessCalculator.getScore();
	}
	
	public float getVivacity() {
		if(this.vivacityCalculator == null) {
			this.vivacityCalculator = new VivacityCalculator(this.bitmap);
		}
		return this.vivacityCalculator.getVivacity();
	}
	
	public Signature getSignature() {
		if(this.faceDetector == null) {
			this.faceDetector = new SignatureExtractor(this.bitmap);
		}
		return this.faceDetector.extract();
	}
	
	public float[] getFaces() {
		// An empty array makes LocalPhotoAnalysis compute a face score of 1 − 1 = 0.
		return new float[0];
	}
	
	public PhotoAnalysisResult toResult() {
		return new LocalPhotoAnalysis(getSharpness(), getVivacity(), getSignature(), getFaces());
	}
	
	@Override
	public String toString() {
		// Calling this runs the measurements, creating any calculators not yet built.
		return "Sharpness: " + getSharpness() + "\nVivacity: " + getVivacity() + "\nFaces: " + getFaces().length;
	}
}

/*
 * Holds one photo's analysis values and derives scores from them. The sharpness score is a linear
 * mix of sharpness and vivacity, shifted and scaled by fixed constants. The face score combines
 * per-face probabilities into the chance that at least one face is present.
 */
package com.altarel.IMP.photo.analysis;

import com.altarel.realtimes.Signature;

public class LocalPhotoAnalysis implements PhotoAnalysisResult {

  private float sharpness;
  private float vivacity;
  private Signature signature;
  private float[] faces;
  
  public LocalPhotoAnalysis(float sharpness, float vivacity, Signature signature, float[] faces) {
    this.sharpness = sharpness;
    this.vivacity = vivacity;
    this.signature = signature;
    this.faces = faces;
  }
  
  private float computeRawSharpness() {
    // For example, sharpness 10 and vivacity 5 give (0.730 + 1.57) × 5 = 11.5.
    return (0.730f + 0.157f * sharpness) * vivacity;
  }
  
  @Override
  public float getSharpnessScore() {
    // Continuing the example, 11.5 normalizes to (11.5 − 15.829) / 9.119 ≈ −0.475.
    return normalizeSharpness(computeRawSharpness());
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
    return "LocalPhotoAnalysis [sharpness=" + sharpness + ", total=" + sharpness * vivacity + "]";
  }

  @Override
  public boolean hasFace() {
    return getFaceScore() > 0.5f;
  }
  
  @Override
  public float getFaceScore() {
    // This accumulates the product of (1 − p) over all faces; for example, faces {0.5, 0.4} give
    // 0.5 × 0.6 = 0.3, so the score is 0.7. A null or empty array leaves the result at 1, so the
    // score is 0.
    float result = 1.0f;
    
    if (faces != null) {
      for (float faceScore : faces) {
        result *= (1.0f - faceScore);
      }
    }
    
    return 1.0f - result;
  }

  @Override
  public String getVersion() {
    return "1c";
  }
  
  private float normalizeSharpness(float raw) {
    // shifts and scales the raw value by fixed mean and standard deviation
    return (raw - 15.829f) / 9.119f;
  }
}

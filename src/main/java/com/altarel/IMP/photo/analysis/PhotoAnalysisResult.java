/*
 * A read-only view of one photo's analysis: its scores, signature, face detection and result
 * version.
 */
package com.altarel.IMP.photo.analysis;

import com.altarel.realtimes.Signature;

public interface PhotoAnalysisResult {

  float getSharpnessScore();
  float getVivacity();
  Signature getSignature();
  boolean hasFace();
  float getFaceScore();
  String getVersion();
}

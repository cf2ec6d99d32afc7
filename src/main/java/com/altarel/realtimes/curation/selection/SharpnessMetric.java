package com.altarel.realtimes.curation.selection;

/**
 * A sharpness measure of one image; higher is sharper.
 */
public interface SharpnessMetric {
    float getScore();
}

package com.altarel.realtimes.curation.selection;

import com.altarel.realtimes.Signature;

/**
 * Curation measures for one photo, turned into a CurationInfo by the Curator.
 */
public interface AnalysisResult {
    float getSharpness();

    float getVivacity();

    Signature getSignature();

    /** Chance that the photo shows at least one face. */
    float getFaces();
}

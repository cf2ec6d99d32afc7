package com.altarel.realtimes.photoutils;

/**
 * Used to return information about
 * how/if a photo has been auto adjusted
 */
public final class AutoAdjustInfo {

    /**
     * Indicates if auto adjust is applied to the image
     */
    public final boolean isUpdated;

    /**
     * Applied gamma value.
     */
    public final float newGamma;

    /**
     * @param isUpdated if auto adjust is applied to the image
     * @param newGamma applied gamma value
     */
    public AutoAdjustInfo(boolean isUpdated, float newGamma) {
        // newGamma is passed through from the native result even when isUpdated is false.
        this.newGamma = newGamma;
        this.isUpdated = isUpdated;
    }
}

/*
 * A collage overlay that shows a sticker, stores it by name and restores it through
 * StickerRepository. Each x, y or scale change recomputes two visibility flags from the overlay's
 * current position and scale, ignoring the deltas. isVisible needs both flags, and
 * isVerticallyVisible reports only the y check.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.realtimes.Sticker;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A class that implements a sticker overlay.
 */
public final class StickerOverlay extends PhotoCollageOverlay {
    private Sticker sticker;
    /**
     * Set only by the reading constructor, so it stays null for overlays built from a Sticker;
     * writeTo falls back to it when sticker is null.
     */
    private String stickerName;


    /**
     * These flags are not written by writeTo; both constructors start them as true, so a restored
     * overlay counts as visible until a change callback runs.
     */
    private transient boolean horizontallyVisible = true;
    private transient boolean verticallyVisible = true;

    /**
     * Constructor.
     *
     * @param sticker The sticker to use.
     */
    public StickerOverlay(@NonNull Sticker sticker) {
        this.sticker = sticker;
    }

    @Override
    void writeTo(@NonNull ObjectOutput out) throws IOException {
        super.writeTo(out);
        // The stream layout must match the reading constructor: base-class fields first, then one
        // UTF sticker name.
        out.writeUTF(sticker != null ? sticker.getName() : stickerName);
    }

    StickerOverlay(@NonNull ObjectInput in) throws IOException {
        super(in);
        stickerName = in.readUTF();
        // The lookup result is kept as is; the name is also kept, so writeTo can still write it.
        sticker = StickerRepository.findSticker(stickerName);
    }

    /**
     * @return The sticker being used by this overlay.
     */
    @Nullable
    public Sticker getSticker() {
        return sticker;
    }

    // ----------------------------------------------------------------------------------------
    // region Override for PhotoCollageOverlay
    // ----------------------------------------------------------------------------------------

    @Override
    public Type getType() {
        return Type.STICKER;
    }

    @Override
    protected void onXChanged(float xDelta) {
        updateVisibility();
    }

    @Override
    protected void onYChanged(float yDelta) {
        updateVisibility();
    }

    @Override
    protected void onScaleChanged(float scaleXDelta, float scaleYDelta) {
        updateVisibility();
    }

    /**
     * Each allowed range is the span 0 to 1 widened by half the scale on each side; scaleY 0.4
     * allows y from -0.2 to 1.2, and scaleX 0.5 allows x from -0.25 to 1.25.
     */
    private void updateVisibility() {
        float halfHeight = getScaleY()/2;
        float top = getY();
        float bottom = 1 + halfHeight;
        float halfWidth = getScaleX()/2;
        float left = -halfWidth;
        float right = 1 + halfWidth;
        float x = getX();

        verticallyVisible = top >= -halfHeight && top <= bottom;
        horizontallyVisible = x >= left && x <= right;
    }

    @Override
    public boolean isVisible() {
        // Both range checks must pass; isVerticallyVisible depends only on the y check.
        return verticallyVisible && horizontallyVisible;
    }

    @Override
    public boolean isVerticallyVisible() {
        return verticallyVisible;
    }

    // endregion
}

/*
 * Keeps the view settings for one photo: a media item, a rectangle of double-precision bounds, a
 * rotation, a zoom scale and a zoom center given as fractions of the image. It can be copied field
 * by field, compared, hashed and written to an object stream. The media item is never written, so
 * a state read back has a null one.
 */
package com.altarel.IMP.stickeredphotoeditor;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class OverlayState {
    public MediaItem mediaItem;
    double left;
    double top;
    double right;
    double bottom;
    public float rotation;
    /**
     * Scale 1 with center 0.5, 0.5 means no zoom with the image centered, as
     * OverlayMatrixHelper.computeMatrix reads these fields.
     */
    public float scale = 1.0f;
    public float centerX = 0.5f;
    public float centerY = 0.5f;

    public OverlayState() { }

    public OverlayState(OverlayState other) {
        copyFrom(other);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    void writeTo(@NonNull ObjectOutput objectOutput) throws IOException {
        // Field order here must match the stream constructor exactly, since values are read back
        // by position only.
        objectOutput.writeDouble(left);
        objectOutput.writeDouble(top);
        objectOutput.writeDouble(right);
        objectOutput.writeDouble(bottom);
        objectOutput.writeFloat(rotation);
        objectOutput.writeFloat(scale);
        objectOutput.writeFloat(centerX);
        objectOutput.writeFloat(centerY);
    }

    OverlayState(@NonNull ObjectInput in) throws IOException {
        this.left = in.readDouble();
        this.top = in.readDouble();
        this.right = in.readDouble();
        this.bottom = in.readDouble();
        this.rotation = in.readFloat();
        this.scale = in.readFloat();
        this.centerX = in.readFloat();
        this.centerY = in.readFloat();
    }

    public void setBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void copyFrom(OverlayState other) {
        mediaItem = other.mediaItem;
        rotation = other.rotation;
        scale = other.scale;
        centerX = other.centerX;
        centerY = other.centerY;
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OverlayState) {
            OverlayState state = (OverlayState) o;

            // The media item is compared by reference and the numbers with ==, so a NaN field
            // makes a state unequal to itself, while 0.0 and -0.0 compare equal.
            return state.mediaItem == mediaItem &&
                    state.rotation == rotation &&
                    state.scale == scale &&
                    state.centerX == centerX &&
                    state.centerY == centerY &&
                    state.left == left &&
                    state.top == top &&
                    state.right == right &&
                    state.bottom == bottom;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Sums truncated, weighted fields; each one is also compared by equals, so equal states
        // give equal sums. For example, centerX 0.5 adds 500.
        int result = mediaItem != null ? mediaItem.hashCode() : 0;
        result += (int) scale;
        result += (int) rotation;
        result += (int) (centerX * 1000);
        result += (int) (centerY * 1000);
        result += (int) (left * 15);
        result += (int) (top * 17);
        result += (int) (right * 5);
        result += (int) (bottom * 31);

        return result;
    }
}

/*
 * Base for an overlay placed on the stickered photo: position, scale on each axis and rotation,
 * with the concrete kind given by getType. The five values are read and written as floats in the
 * fixed order x, y, scaleX, scaleY, rotation, so the ObjectInput constructor and writeTo must stay
 * in step.
 */
package com.altarel.IMP.stickeredphotoeditor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class StickeredPhotoOverlay {

    private float x;
    private float y;
    /**
     * Overlays built with the public constructor start at scale 1 on both axes.
     */
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float rotation;

    public abstract StickeredPhotoOverlay.Type getType();

    public StickeredPhotoOverlay() {
    }

    StickeredPhotoOverlay(@NonNull ObjectInput in) throws IOException {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.scaleX = in.readFloat();
        this.scaleY = in.readFloat();
        this.rotation = in.readFloat();
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public final float getScaleX() {
        return this.scaleX;
    }

    public final float getScaleY() {
        return this.scaleY;
    }

    public final float getRotation() {
        return this.rotation;
    }

    void writeTo(@NonNull ObjectOutput out) throws IOException {
        out.writeFloat(this.x);
        out.writeFloat(this.y);
        out.writeFloat(this.scaleX);
        out.writeFloat(this.scaleY);
        out.writeFloat(this.rotation);
    }

    /**
     * Each constant maps to and from a lowercase string; fromString returns null for an unknown
     * string instead of throwing.
     */
    public enum Type {
        STICKER;

        @Override
        @NonNull
        public String toString() {
            switch (this) {
                case STICKER:
                    return "sticker";
                default:
                    // Reached only if a constant is added without a matching case.
                    throw new AssertionError();
            }
        }

        @Nullable
        public static StickeredPhotoOverlay.Type fromString(@NonNull String type) {
            if (type.equals("sticker")) {
                return STICKER;
            } else {
                return null;
            }
        }
    }
}

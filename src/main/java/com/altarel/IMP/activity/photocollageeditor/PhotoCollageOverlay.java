package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An overlay that can be placed on a collage.
 */
public abstract class PhotoCollageOverlay {
    /**
     * Represents an overlay type.
     */
    public enum Type {
        /**
         * A sticker overlay.
         */
        STICKER;

        /**
         * Converts the enum constant to a string.
         *
         * @return The string name of the enum.
         */
        @Override
        @NonNull
        public String toString() {
            switch (this) {
                case STICKER:
                    // This lowercase name is the only string fromName accepts, so the two must be
                    // kept in step.
                    return "sticker";
                default:
                    // Reached only by a constant that has no case here.
                    throw new AssertionError();
            }
        }

        /**
         * Converts a printable string name of an enum constant into the enum constant.
         *
         * @param string Stringified enum constant.
         * @return The enum constant defined by the string or NULL if the string doesn't define a valid enum constant.
         */
        @Nullable
        public static Type fromName(@NonNull String string) {
            // Exact, case-sensitive match. Any other string, including "STICKER", gives null.
            if (string.equals("sticker")) {
                return STICKER;
            } else {
                return null;
            }
        }
    }

    /**
     * X coordinate of the overlay, in normalized coordinates.
     */
    private float x;

    /**
     * Y coordinate of the overlay, in normalized coordinates.
     */
    private float y;

    /**
     * Scale along X axis.
     */
    private float scaleX = 1;

    /**
     * Scale along Y axis.
     */
    private float scaleY = 1;

    /**
     * Overlay rotation, in degrees CW.
     */
    private float rotation;

    /**
     * Creates an overlay.
     */
    public PhotoCollageOverlay() {
        // Nothing.
    }

    /**
     * Creates an overlay from data read from a file.
     *
     * @param file Overlay file.
     * @throws IOException Error happened while reading overlay data from file.
     */
    PhotoCollageOverlay(@NonNull ObjectInput file) throws IOException {
        // The five floats are read in the order writeTo writes them: x, y, scaleX, scaleY,
        // rotation. Changing one order without the other breaks files written by the other side.
        x = file.readFloat();
        y = file.readFloat();
        scaleX = file.readFloat();
        scaleY = file.readFloat();
        rotation = file.readFloat();
    }

    /**
     * Returns an overlay type.
     *
     * @return The overlay type.
     */
    public abstract Type getType();

    /**
     * Returns the x-coordinate of the overlay position.
     *
     * @return The x-coordinate of the overlay position in the range of [0, 1.0] where 0. means left and 1. means right.
     */
    public final float getX() {
        return x;
    }

    /**
     * Sets the x-coordinate of the overlay position.
     *
     * @param x The new x-coordinate.
     */
    public final void setX(float x) {
        this.x = x;
        // Subclasses are told after the field holds the new value. Nothing clamps x to the
        // documented range.
        onXChanged(this.x);
    }

    /**
     * Returns the y-coordinate of the overlay position.
     *
     * @return The y-coordinate of the overlay position in the range of [0, 1.0] where 0. means top and 1. means bottom.
     */
    public final float getY() {
        return y;
    }

    /**
     * Sets the y-coordinate of the overlay position.
     *
     * @param y The new y-coordinate.
     */
    public final void setY(float y) {
        this.y = y;
        // As with x, the value is stored before the callback and is not clamped.
        onYChanged(this.y);
    }

    /**
     * Returns the x-axis scale.
     *
     * @return The x-axis scale in range of [0, +]. 1. means no scaling.
     */
    public final float getScaleX() {
        return scaleX;
    }

    /**
     * Sets the x base axis scale.
     * <p>
     * Note that the scale is applied after the overlay has been rotated. Taken this into account,
     * there is no difference between "scaleX" and "scaleY" so both are preserved to be applied
     * to secondary overlay content, if any.
     *
     * @param scale The new x base axis scale value.
     */
    public final void setScaleX(float scale) {
        scaleX = scale;
        // Both scales are passed even when only one changed, so overrides needn't read the other
        // back.
        onScaleChanged(scaleX, scaleY);
    }

    /**
     * Returns the y-axis scale.
     *
     * @return The y-axis scale in range of [0, +]. 1. means no scaling.
     */
    public final float getScaleY() {
        return scaleY;
    }

    /**
     * Sets the y base axis scale.
     * <p>
     * Note that the scale is applied after the overlay has been rotated. Taken this into account,
     * there is no difference between "scaleX" and "scaleY" so both are preserved to be applied
     * to secondary overlay content, if any.
     *
     * @param scale The new y base axis scale value.
     */
    public final void setScaleY(float scale) {
        scaleY = scale;
        onScaleChanged(scaleX, scaleY);
    }

    /**
     * Sets the same value to the scaleX and scaleY.
     * <p>
     * Note that the scale is applied after the overlay has been rotated. Taken this into account,
     * there is no difference between "scaleX" and "scaleY" so both are preserved to be applied
     * to secondary overlay content, if any.
     *
     * @param scale The new uniform base axis scale value.
     */
    public final void setUniformScale(float scale) {
        scaleX = scale;
        scaleY = scale;
        onScaleChanged(scaleX, scaleY);
    }

    /**
     * Returns the z-axis rotation.
     *
     * @return The z-axis rotation in degrees CW.
     */
    public final float getRotation() {
        return rotation;
    }

    /**
     * Sets the z-axis rotation.
     *
     * @param degrees The z-axis rotation in degrees CW.
     */
    public final void setRotation(float degrees) {
        // Unlike position and scale, a rotation change fires no callback.
        rotation = degrees;
    }

    /**
     * Returns a boolean to determine whether the overlay is visible on the collage on both axes.
     *
     * @return True if the overlay is visible on the collage, false otherwise.
     */
    public abstract boolean isVisible();

    /**
     * Returns a boolean to determine whether the overlay is visible on the collage vertically.
     *
     * @return True if the overlay is visible on the collage vertically, false otherwise.
     */
    public abstract boolean isVerticallyVisible();

    /**
     * Writes the overlay data to the given file.
     *
     * @param file Overlay file.
     * @throws IOException Error happened while writing overlay data to file.
     */
    void writeTo(@NonNull ObjectOutput file) throws IOException {
        // Must stay in the same order as the reading constructor, since the file holds bare floats
        // with no names.
        file.writeFloat(x);
        file.writeFloat(y);
        file.writeFloat(scaleX);
        file.writeFloat(scaleY);
        file.writeFloat(rotation);
    }

    /**
     * Called when the x-coordinate of the overlay position changes.
     * <p>
     * This callback must be overridden in overlays that internally use content dependent on the overlay's x-coordinate.
     *
     * @param x The new x-coordinate of the overlay position.
     */
    protected void onXChanged(float x) {
        // Up to the callee.
    }

    /**
     * Called when the Y-coordinate of the overlay position changes.
     * <p>
     * This callback must be overridden in overlays that internally use content dependent on the overlay's Y-coordinate.
     *
     * @param y The new Y-coordinate of the overlay position.
     */
    protected void onYChanged(float y) {
        // Up to the callee.
    }

    /**
     * Called when the base axes scale component changes.
     * <p>
     * This callback must be overridden in overlays that internally use the overlay scale.
     *
     * @param scaleX The new x base axis scale value.
     * @param scaleY The new y base axis scale value.
     */
    protected void onScaleChanged(float scaleX, float scaleY) {
        // Up to the callee.
    }
}

/*
 * Holds a collage border's kind (color or texture), thickness, color and texture. It reads and
 * writes them in a fixed order: a one-letter type code, float thickness, int color, then texture
 * name.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Color;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

// defines the border settings for PhotoCollageLayout
public final class PhotoCollageBorder {
    public enum Type {
        COLOR,
        TEXTURE
    }

    private Type type;
    private int color;
    private float thickness;
    private PatternItem texture;

    public PhotoCollageBorder() {
        thickness = 0.01F;
        color = Color.WHITE;
        texture = PatternItem.getDefault();
        type = Type.COLOR;
    }

    public PhotoCollageBorder(@NonNull PhotoCollageBorder border) {
        thickness = border.thickness;
        color = border.color;
        // The texture reference is shared with the source border, not copied.
        texture = border.texture;
        type = border.type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public float getThickness() {
        return thickness;
    }

    public void setThickness(float thickness) {
        // A negative value is clamped to 0, so -0.5 becomes 0. NaN passes through, because
        // Math.max returns NaN.
        this.thickness = Math.max(thickness, 0);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @NonNull
    public PatternItem getTexture() {
        return texture;
    }

    public void setTexture(@NonNull PatternItem texture) {
        this.texture = texture;
    }

    PhotoCollageBorder(@NonNull ObjectInput in) throws IOException {
        String str = in.readUTF();

        if (str.equals("c")) {
            type = Type.COLOR;
        } else if (str.equals("t")) {
            type = Type.TEXTURE;
        } else {
            // An unknown type code falls back to COLOR instead of failing, so a bad letter does
            // not stop loading.
            type = Type.COLOR;
        }

        // The read order must match writeTo: type, thickness, color, texture name.
        thickness = in.readFloat();
        color = in.readInt();
        // A texture name that is not found falls back to the default pattern.
        texture = PatternItem.findByName(in.readUTF());
        if (texture == null)
            texture = PatternItem.getDefault();
    }

    void writeTo(@NonNull ObjectOutput out) throws IOException {
        switch (type) {
        case COLOR:
            out.writeUTF("c");
            break;
        case TEXTURE:
            out.writeUTF("t");
            break;
        default:
            throw new IllegalStateException();
        }

        out.writeFloat(thickness);
        out.writeInt(color);
        out.writeUTF(texture.getName());
    }
}

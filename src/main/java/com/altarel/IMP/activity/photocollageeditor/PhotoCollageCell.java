/*
 * Holds one collage cell: its media item, a zoom and focus point, and four insets that place it in
 * the collage. getOrientation classifies the cell by the width and height that the insets leave.
 * copyFrom copies every field. writeTo and the stream constructor carry only the insets, zoom and
 * focus, so a cell read back has a null media item.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class PhotoCollageCell {
    public MediaItem mediaItem;
    public float zoom = 1;
    public float focusX = 0.5f;
    public float focusY = 0.5f;
    /**
     * Fractions cut from each edge. The cell spans 1 - left - right across, so left 0.5 and right
     * 0 leave a half-width cell.
     */
    double insetLeft;
    double insetTop;
    double insetRight;
    double insetBottom;

    public PhotoCollageCell() {
    }

    public PhotoCollageCell(PhotoCollageCell copy) {
        copyFrom(copy);
    }

    public Orientation getOrientation() {
        double w = 1 - insetLeft - insetRight;
        double h = 1 - insetTop - insetBottom;
        return Orientation.fromSize(w, h);
    }

    public void copyFrom(PhotoCollageCell source) {
        mediaItem = source.mediaItem;
        zoom = source.zoom;
        focusX = source.focusX;
        focusY = source.focusY;
        insetLeft = source.insetLeft;
        insetTop = source.insetTop;
        insetRight = source.insetRight;
        insetBottom = source.insetBottom;
    }

    public void setInsets(double left, double top, double right, double bottom) {
        insetLeft = left;
        insetTop = top;
        insetRight = right;
        insetBottom = bottom;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof PhotoCollageCell) {
            PhotoCollageCell other = (PhotoCollageCell) object;
            // Media items match only when they are the same object, and the floats and doubles
            // must be exactly equal.
            return other.mediaItem == this.mediaItem &&
                    other.zoom == this.zoom &&
                    other.focusX == this.focusX &&
                    other.focusY == this.focusY &&
                    other.insetLeft == this.insetLeft &&
                    other.insetTop == this.insetTop &&
                    other.insetRight == this.insetRight &&
                    other.insetBottom == this.insetBottom;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashCode = mediaItem != null ?  mediaItem.hashCode() : 0;
        // Each field is scaled and truncated before it is added, so zoom 1.5 adds 1 and focusX 0.5
        // adds 500. Equal cells give equal sums.
        hashCode += (int) zoom;
        hashCode += (int) (1000.0f * focusX);
        hashCode += (int) (1000.0f * focusY);
        hashCode += (int) (15.0 * insetLeft);
        hashCode += (int) (17.0 * insetTop);
        hashCode += (int) (5.0 *  insetRight);
        hashCode += (int) (31.0 * insetBottom);
        return hashCode;
    }

    void writeTo(@NonNull ObjectOutput out) throws IOException {
        out.writeDouble(insetLeft);
        out.writeDouble(insetTop);
        out.writeDouble(insetRight);
        out.writeDouble(insetBottom);

        out.writeFloat(zoom);
        out.writeFloat(focusX);
        out.writeFloat(focusY);
    }

    /**
     * Reads in the exact order writeTo wrote: four doubles, then zoom, focusX and focusY.
     */
    PhotoCollageCell(@NonNull ObjectInput in) throws IOException {
        insetLeft = in.readDouble();
        insetTop = in.readDouble();
        insetRight = in.readDouble();
        insetBottom = in.readDouble();

        zoom = in.readFloat();
        focusX = in.readFloat();
        focusY = in.readFloat();
    }
}

/*
 * Describes a collage as a fixed array of cells plus a border, name, aspect ratio and spacing. The
 * copy constructor copies each cell and the border. The list constructor copies the cells but
 * keeps the default border, an empty name and zero spacing. computeCellRect turns a cell's insets
 * into a canvas rectangle inside the border. writeTo and the stream constructor share one field
 * order: name, ratio, spacing, border, cell count, then an index and a cell for each slot.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

final public class PhotoCollageLayout {
    private PhotoCollageCell[] cells;
    private PhotoCollageBorder border = new PhotoCollageBorder();
    private String name = "";
    private float ratio;
    private float spacing;

    /**
     * Each new cell has zero insets and covers the whole canvas until setInsets is called.
     */
    public PhotoCollageLayout(int numCells, float aspectRatio) {
        this.ratio = aspectRatio;
        this.cells = new PhotoCollageCell[numCells];
        for (int i = 0; i < numCells; i++) {
            this.cells[i] = new PhotoCollageCell();
        }
    }

    public PhotoCollageLayout(@NonNull PhotoCollageLayout copy) {
        int numCells = copy.cells.length;
        this.name = copy.name;
        this.cells = new PhotoCollageCell[numCells];
        this.ratio = copy.ratio;
        this.border = new PhotoCollageBorder(copy.border);
        this.spacing = copy.spacing;

        for (int i=0; i < numCells; i++) {
            this.cells[i] = new PhotoCollageCell(copy.cells[i]);
        }
    }

    public PhotoCollageLayout(@NonNull List<PhotoCollageCell> cells, float aspectRatio) {
        this.ratio = aspectRatio;

        int count = cells.size();
        this.cells = new PhotoCollageCell[count];
        for (int i=0; i < count; i++) {
            this.cells[i] = new PhotoCollageCell(cells.get(i));
        }
    }

    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        // Null is stored as an empty string, so writeUTF in writeTo is never handed null.
        this.name = name == null ? "" : name;
    }

    public float getRatio() {
        return ratio;
    }

    public int getCellCount() {
        return cells.length;
    }

    public PhotoCollageBorder getBorder() {
        return border;
    }

    public void setBorder(PhotoCollageBorder value) {
        this.border = value;
    }

    /**
     * Returns the minimum viable scale for a cell.
     */
    public float getMinCellScale() {
        // Starting at 1 means only cells narrower or shorter than the canvas lower the minimum.
        // For a smallest cell 0.5 wide and 0.6 tall, the result is 0.33 * 0.5 = 0.165.
        double minW = 1.0;
        double minH = 1.0;
        for (int i=0; i < cells.length; i++) {
            PhotoCollageCell cell = cells[i];
            double w = 1 - cell.insetLeft - cell.insetRight;
            double h = 1 - cell.insetTop - cell.insetBottom;
            if (w < minW) {
                minW = w;
            }
            if (h < minH) {
                minH = h;
            }
        }
        return (float) (0.33 * Math.min(minW, minH));
    }

    /**
     * The spacing between cells.
     */
    public float getSpacing() {
        return spacing;
    }

    public void setSpacing(float value) {
        // Clamps to 0..1, so 1.4 is stored as 1 and -0.2 as 0.
        value = Math.max(Math.min(value, 1), 0);
        spacing = value;
    }

    /**
     * Returns the maximum viable margin for a cell.
     */
    public float getMaxCellMargin() {
        // For cells 0.5 by 1 and 1 by 0.5, both maxima are 1, giving 0.5 * 1 = 0.5.
        double maxW = 0.0;
        double maxH = 0.0;
        for (int i=0; i < cells.length; i++) {
            PhotoCollageCell cell = cells[i];
            double w = 1 - cell.insetLeft - cell.insetRight;
            double h = 1 - cell.insetTop - cell.insetBottom;
            if (w > maxW) {
                maxW = w;
            }
            if (h > maxH) {
                maxH = h;
            }
        }
        return (float) (0.5 * Math.min(maxW, maxH));
    }

    @NonNull
    public PhotoCollageCell getCell(int index) {
        return cells[index];
    }

    public int indexOfItem(@NonNull MediaItem item) {
        for (int i = 0; i < cells.length; i++) {
            PhotoCollageCell cell = cells[i];
            // Matches the same object first, then any cell whose item has an equal global
            // persistent ID. The first match wins, and -1 means none.
            if (cell.mediaItem == item) {
                return i;
            } else if (cell.mediaItem != null && cell.mediaItem.getGlobalPersistentID().equals(item.getGlobalPersistentID())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Computes the rectangle areas for a cell.
     * @param index The cell's index.
     * @param outRect If non-null, the method will reuse that parameter; otherwise a new rect
     *                object will be instantiated.
     * @return An instance of {@link RectF} containing the normalized cell coordinates, relative
     * to the canvas.
     */
    public RectF computeCellRect(int index, @Nullable RectF outRect) {
        if (outRect == null) {
            outRect = new RectF();
        }

        // The area left inside the border on each axis.
        double bw = border.getThickness();
        // Width and height subtract the thickness once, and each edge is then offset by it. With
        // thickness 0.1, insetLeft 0.5 and insetRight 0, left is 0.5 * 0.9 + 0.1 = 0.55 and right
        // is 1 - 0 - 0.1 = 0.9.
        double width = 1.0 - bw;
        double height = 1.0 - bw;
        PhotoCollageCell cell = cells[index];

        // Compute the new cell rectangle based on the computed dimensions.
        outRect.left = (float) ((cell.insetLeft * Math.max(width, 0)) + bw);
        // Math.max stops a thickness above 1 from flipping the insets' effect, so the edges then
        // sit at the thickness alone.
        outRect.top = (float) ((cell.insetTop * Math.max(height, 0)) + bw);
        outRect.right = (float) (1.0 - (Math.max(width, 0) * cell.insetRight) - bw);
        outRect.bottom = (float) (1.0 - (Math.max(height, 0) * cell.insetBottom) - bw);

        return outRect;
    }

    void writeTo(@NonNull ObjectOutput out) throws IOException {
        out.writeUTF(name);
        out.writeFloat(ratio);
        out.writeFloat(spacing);

        border.writeTo(out);

        // The count comes before the cells so the reader can size its array.
        out.writeInt(cells.length);

        for (int i=0; i < cells.length; i++) {
            PhotoCollageCell cell = cells[i];

            out.writeInt(i);

            cell.writeTo(out);
        }
    }

    PhotoCollageLayout(@NonNull ObjectInput in) throws IOException {
        name = in.readUTF();
        ratio = in.readFloat();
        spacing = in.readFloat();

        border = new PhotoCollageBorder(in);

        int numCells = in.readInt();

        cells = new PhotoCollageCell[numCells];

        for (int i=0; i < numCells; i++) {
            // The stored index, not the loop counter, picks the slot. Cells come back with no
            // media item because cell.writeTo does not save it.
            int index = in.readInt();
            PhotoCollageCell cell = new PhotoCollageCell(in);
            cells[index] = cell;
        }
    }
}

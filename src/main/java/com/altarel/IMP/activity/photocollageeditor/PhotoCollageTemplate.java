/*
 * Holds a named collage template: an aspect ratio, a fixed number of cells given as margins on
 * each side, and a default border and spacing. Each cell works out its orientation from its
 * margins. countOrientations tallies those orientations so callers can compare the template with a
 * set of images.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

final class PhotoCollageTemplate
{
    private String name;
    private float aspectRatio;
    private TemplateCell[] cells;
    /**
     * These three counts stay zero until countOrientations runs.
     */
    private int squareCount;
    private int portraitCount;
    private int landscapeCount;
    private boolean enabled;
    private PhotoCollageBorder border = new PhotoCollageBorder();
    private float spacing;

    public PhotoCollageTemplate(@NonNull String name, int cellCount, float aspectRatio)
    {
        this.name = name;
        this.aspectRatio = aspectRatio;
        // Cells start null; setCell must fill every index before countOrientations or getCell is
        // used.
        cells = new TemplateCell[cellCount];
        enabled = true;
    }

    public String getName()
    {
        return name;
    }

    public float getAspectRatio()
    {
        return aspectRatio;
    }

    public int getCellCount()
    {
        return cells.length;
    }

    public PhotoCollageBorder getBorder()
    {
        return border;
    }

    public float getSpacing()
    {
        return spacing;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @NonNull
    public TemplateCell getCell(int index)
    {
        return cells[index];
    }

    public void setCell(int index, double marginLeft, double marginTop, double marginRight, double marginBottom)
    {
        cells[index] = new TemplateCell(marginLeft, marginTop, marginRight, marginBottom);
    }

    public int getSquareCount()
    {
        return squareCount;
    }

    public int getPortraitCount()
    {
        return portraitCount;
    }

    public int getLandscapeCount()
    {
        return landscapeCount;
    }

    /**
     * Call again after changing any cell; the counts are reset first, so repeated calls do not add
     * up. A cell whose orientation is none of the three throws.
     */
    public void countOrientations()
    {
        squareCount = 0;
        portraitCount = 0;
        landscapeCount = 0;

        for (int i = 0; i < cells.length; i++)
        {
            TemplateCell templateCell = cells[i];
            Orientation orientation = templateCell.orientation;

            switch (orientation)
            {
                case PORTRAIT:
                    portraitCount++;
                    break;

                case LANDSCAPE:
                    landscapeCount++;
                    break;

                case SQUARE:
                    squareCount++;
                    break;

                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public static final class TemplateCell
    {
        double marginLeft;
        double marginTop;
        double marginRight;
        double marginBottom;
        Orientation orientation;

        public TemplateCell(double marginLeft, double marginTop, double marginRight, double marginBottom)
        {
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
            // Width and height are fractions of the collage, 1 minus the two margins on that axis;
            // e.g. left 0.1 and right 0.4 give a width of 0.5. The template's aspect ratio is not
            // applied here.
            orientation = Orientation.fromSize(1 - marginLeft - marginRight, 1 - marginTop - marginBottom);
        }
    }
}

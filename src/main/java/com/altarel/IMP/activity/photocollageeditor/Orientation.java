package com.altarel.IMP.activity.photocollageeditor;

/**
 * The shape of a photo or a collage cell: taller than wide, wider than tall, or (within 5%) square.
 */
public enum Orientation
{
    PORTRAIT,
    LANDSCAPE,
    SQUARE;

    public static Orientation fromSize(double width, double height)
    {
        if (width <= 0 || height <= 0)
            return SQUARE;

        double ratio = width / height;

        if (ratio > 1.05)
            return LANDSCAPE;

        if (ratio < 1 / 1.05)
            return PORTRAIT;

        return SQUARE;
    }
}

package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Describes an image as it was downloaded and decoded from the network or gallery.
 */
public final class DecodedImage
{
    private Bitmap bitmap;
    private int width;
    private int height;
    private int orientation;
    private boolean fullSize;
    private int bitmapId;

    /**
     * Width and height are taken from the bitmap at construction.
     */
    DecodedImage(final Bitmap image, final int orientation, final boolean fullSize, final int bitmapId)
    {
        this.bitmap = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.orientation = orientation;
        this.fullSize = fullSize;
        this.bitmapId = bitmapId;
    }

    /**
     * Size-only instance. getBitmap returns null for it.
     */
    DecodedImage(final int width, final int height, final int orientation, final boolean fullSize, final int bitmapId)
    {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.fullSize = fullSize;
        this.bitmapId = bitmapId;
    }

    /**
     * Assumes upright orientation (1), full size and bitmap id 0.
     */
    public DecodedImage(final Bitmap image)
    {
        this.bitmap = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.orientation = 1;
        this.fullSize = true;
        this.bitmapId = 0;
    }

    /**
     * @return The underlying bitmap image
     */
    public Bitmap getBitmap()
    {
        return this.bitmap;
    }

    /**
     * @return The width of the underlying bitmap
     */
    public int getWidth()
    {
        return this.width;
    }

    /**
     * @return The height of the underlying bitmap
     */
    public int getHeight()
    {
        return this.height;
    }

    /**
     * @return The width of the image considering its exif oriantation
     */
    public int getDisplayWidth()
    {
        // EXIF 5 to 8 transpose the image, so display width is the stored height.
        if (this.orientation < 5 || this.orientation > 8)
        {
            return this.width;
        }

        return this.height;
    }

    /**
     * @return The height of the image considering its exif oriantation
     */
    public int getDisplayHeight()
    {
        if (this.orientation < 5 || this.orientation > 8)
        {
            return this.height;
        }

        return this.width;
    }

    /**
     * @return The EXIF orientation of the decoded image
     */
    public int getOrientation()
    {
        return this.orientation;
    }

    /**
     * @return true if the decoded image may be at full resolution (no sub-sampling)
     */
    public boolean isFullSize()
    {
        return this.fullSize;
    }

    /**
     * Used internally by the image manager
     */
    public int getBitmapId()
    {
        return this.bitmapId;
    }

    /**
     * @param frameWidth the width of the intended frame (for scaling or -1)
     * @param frameHeight the height of the intended frame (for scaling or -1)
     * @param scaleType the scaleType to scale the image to frame (1: inside, 2: outside, other: fill)
     * @return The matrix used to render the image into the frame
     */
    public Matrix createTransformMatrix(final int frameWidth, final int frameHeight, final int scaleType)
    {
        // Orientation is applied first, then scaling in upright display space, which is the space
        // computeScale measures.
        final Matrix m = this.getOrientationMatrix();
        if (frameWidth >= 0 && frameHeight >= 0)
        {
            final PointF scale = this.computeScale(frameWidth, frameHeight, scaleType);
            m.postScale(scale.x, scale.y);
        }

        return m;
    }

    /**
     * @return The matrix used to orient the image according to its EXIF orientation flag
     */
    public Matrix getOrientationMatrix()
    {
        // Maps the stored bitmap into upright display space. Translations move the result back to
        // non-negative coordinates. Example for 6: rotating by 90 sends (x,y) to (-y,x), and
        // shifting by height gives x in [0,height]. Unknown values give the identity.
        final Matrix m = new Matrix();

        switch (this.orientation)
        {
            case 1: // top-left
                // do not transform
                break;
            case 2: // top-right
                m.postScale(-1, 1);
                m.postTranslate(this.width, 0);
                break;

            case 3: // bottom-right
                m.postRotate(180);
                m.postTranslate(this.width, this.height);
                break;
            case 4: // bottom-left
                m.postRotate(180);
                m.postScale(-1, 1);
                m.postTranslate(0, this.height);
                break;

            case 5: // left-top
                m.postRotate(90);
                m.postScale(-1, 1);
                break;
            case 6: // right-top
                m.postRotate(90);
                m.postTranslate(this.height, 0);
                break;

            case 7: // right-bottom
                m.postRotate(-90);
                m.postScale(-1, 1);
                m.postTranslate(this.height, this.width);
                break;
            case 8: // left-bottom
                m.postRotate(-90);
                m.postTranslate(0, this.width);
                break;
        }

        return m;
    }

    /**
     * @param frameWidth the width of the intended frame (for scaling or -1)
     * @param frameHeight the height of the intended frame (for scaling or -1)
     * @param scaleType the scaleType to scale the image to frame (1: inside, 2: outside, other: fill)
     * @return The X,Y scaling factor used to produce a given scaled image
     */
    public PointF computeScale(final int frameWidth, final int frameHeight, final int scaleType)
    {
        // A zero-sized image returns a zero scale instead of dividing by zero.
        if (this.width == 0 || this.height == 0)
        {
            return new PointF(0, 0);
        }

        // A negative frame side means no frame, so the scale is identity.
        if (frameWidth < 0 || frameHeight < 0)
        {
            return new PointF(1, 1);
        }

        final int decodedWidth, decodedHeight;

        switch (this.orientation)
        {
            case 5:
            case 6:
            case 7:
            case 8:
                decodedWidth = this.height;
                decodedHeight = this.width;
                break;
            default:
                decodedWidth = this.width;
                decodedHeight = this.height;
                break;
        }

        // Example: 400x300 with orientation 6 is 300x400 upright. For a 150x100 frame, X is 0.5
        // and Y is 0.25. Inside uses 0.25, outside 0.5.
        final float scaleX = (float)frameWidth / decodedWidth;
        final float scaleY = (float)frameHeight / decodedHeight;

        switch (scaleType)
        {
            case 1: // uniform: meet inside the frame
            {
                final float scaleUniform = Math.min(scaleX, scaleY);
                return new PointF(scaleUniform, scaleUniform);
            }
            case 2: // uniform: fill around the frame
            {
                final float scaleUniform = Math.max(scaleX, scaleY);
                return new PointF(scaleUniform, scaleUniform);
            }
        }

        return new PointF(scaleX, scaleY);
    }

    /**
     * @param frameWidth the width of the intended frame (for scaling or -1)
     * @param frameHeight the height of the intended frame (for scaling or -1)
     * @param scaleType the scaleType to scale the image to frame (1: inside, 2: outside, other: fill)
     * @return The X,Y values representing the ratio of border that need to be ignored to get the image scaled into the frame
     * (values are from 0.0, to 1.0 for X and Y, value of 0.1,0.2,0.0 means the image has been cropped of 10% in X and 20% in Y)
     */
    public PointF computeInsetRatio(final int frameWidth, final int frameHeight, final int scaleType)
    {
        // Shrinking and enlarging give the same inset for reciprocal scales. Example: 0.8 gives
        // 0.2, and 1.25 gives 1-0.8=0.2.
        final PointF result = this.computeScale(frameWidth, frameHeight, scaleType);

        if (result.x < 1)
        {
            result.x = 1 - result.x;
        }
        else
        {
            result.x = 1 - 1f / result.x;
        }

        if (result.y < 1)
        {
            result.y = 1 - result.y;
        }
        else
        {
            result.y = 1 - 1f / result.y;
        }

        return result;
    }

    @Override
    public String toString()
    {
        final StringBuilder s = new StringBuilder();

        s.append("Image = {");
        s.append(this.width);
        s.append(", ");
        s.append(this.height);
        s.append(", ");
        s.append(orientationName(this.orientation));
        s.append(", ");
        s.append(this.fullSize ? "nat:1" : "nat:0");
        s.append(", bid: ");
        s.append(this.bitmapId);
        s.append("}\n");

        return s.toString();
    }

    /**
     * Used by toString. Values outside 1 to 8 print "??".
     */
    static String orientationName(final int orientation)
    {
        switch (orientation)
        {
            case 1:
                return "top-left";
            case 2:
                return "top-right";
            case 3:
                return "bot-right";
            case 4:
                return "bot-left";
            case 5:
                return "left-top";
            case 6:
                return "right-top";
            case 7:
                return "right-bot";
            case 8:
                return "left-bot";
            default:
                return "??";
        }
    }
}

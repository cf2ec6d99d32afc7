/*
 * Builds the drag shadow shown while the image of a collage cell is being dragged. The constructor
 * reads the cell's image, layout, index and collage width, and works out the cell's size in pixels
 * once. The framework then calls onProvideShadowMetrics to size the shadow and place the touch
 * point. It calls onDrawShadow to paint the image with the same matrix the collage uses, trimmed
 * to rounded corners when the layout has spacing.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.altarel.IMP.imagemanager.DecodedImage;

final class CollageDragShadowBuilder extends View.DragShadowBuilder
{
    public CollageDragShadowBuilder(PhotoCollageView collageView, PhotoCollageLayout collageLayout, int currentIndex, int anchorX, int anchorY)
    {
        super();

        image = collageView.getCellAt(currentIndex).getImage();
        collage = collageLayout;
        index = currentIndex;
        collageWidth = collageView.getCollageWidth();

        // Anchor the shadow where the touch point was.
        offsetX = anchorX;
        offsetY = anchorY;

        // Compute shadow size to match collage cell.
        bounds = new RectF();
        // computeCellRect fills the cell's rectangle in layout units. Scaling by the collage width
        // turns it into pixels, and moving it to the origin makes it match the shadow canvas's own
        // coordinates.
        collage.computeCellRect(index, bounds);
        CollageRenderUtils.scaleAndRoundRect(bounds, collageWidth);
        bounds.offsetTo(0.0f, 0.0f);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point touchPoint)
    {
        shadowSize.set((int) bounds.width(), (int) bounds.height());
        // The anchor is an offset from the cell's center: a 200x100 shadow with anchor (10, -5)
        // puts the touch point at (110, 45).
        touchPoint.set(shadowSize.x / 2 + offsetX, shadowSize.y / 2 + offsetY);
    }

    @Override
    public void onDrawShadow(Canvas canvas)
    {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        Matrix transform = CollageRenderUtils.computeCollageMatrix(image, collage, index, collageWidth);

        int width = (int) bounds.width();
        int height = (int) bounds.height();
        // The corner radius comes from the layout spacing, scaled by the collage width, so a
        // layout with no spacing keeps square corners.
        float radius = CollageRenderUtils.ceilScale(collage.getSpacing(), collageWidth);

        // Width and height are truncated to int, so a cell less than one pixel wide or high draws
        // nothing at all.
        if (width > 0 && height > 0)
        {
            canvas.save();
            {
                canvas.clipRect(bounds);
                canvas.drawBitmap(image.getBitmap(), transform, paint);

                if (radius > 0.0f)
                {
                    Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                    // DST_IN keeps the image already drawn only where the mask is opaque, which
                    // cuts the corners to the mask's rounded shape.
                    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                    Bitmap mask = CollageRenderUtils.createRoundedBitmap(width, height, radius);
                    canvas.drawBitmap(mask, new Matrix(), maskPaint);
                }
            }
            canvas.restore();
        }
    }

    /**
     * Cell rectangle in pixels, shifted so its top-left corner is at (0, 0); it is both the shadow
     * size and the clip.
     */
    private RectF bounds;
    private DecodedImage image;
    private PhotoCollageLayout collage;
    private int index;
    private float collageWidth;
    private int offsetX;
    private int offsetY;
}

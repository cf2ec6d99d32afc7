/*
 * Helpers for drawing a photo collage at a render scale: scaling cell rectangles out to whole
 * pixels, making a white rounded-rect mask bitmap, building a tiling pattern paint, and building
 * the matrix that places a decoded image in a cell. computeCollageMatrix first fits the image to
 * the cell's scaled rectangle. It then applies the cell's zoom and shifts the content so the focus
 * point sits at the cell center while the content still covers the cell. Content smaller than the
 * cell is centered instead.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.altarel.IMP.imagemanager.DecodedImage;

/**
 * Collage rendering helper functions.
 */
final class CollageRenderUtils {
    /**
     * Floors top/left and ceils right/bottom after scaling, so the rect only grows to whole
     * pixels; left 10.3 at scale 2 gives 20.6 and then 20, while right 30.2 gives 60.4 and then
     * 61.
     */
    public static void scaleAndRoundRect(@NonNull RectF rect, float scale) {
        rect.top *= scale;
        rect.left *= scale;
        rect.right *= scale;
        rect.bottom *= scale;

        rect.top = (float)Math.floor(rect.top);
        rect.left = (float)Math.floor(rect.left);
        rect.right = (float)Math.ceil(rect.right);
        rect.bottom = (float)Math.ceil(rect.bottom);
    }

    /**
     * Rounds up after scaling; 2.1 at scale 1.5 gives 3.15 and then 4.
     */
    public static float ceilScale(float value, float scale) {
        return (float) Math.ceil(value * scale);
    }

    @NonNull
    public static Bitmap createRoundedBitmap(int w, int h, float radius) {
        // ARGB_8888 keeps alpha, so the corners outside the rounded rect stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        return bitmap;
    }

    @NonNull
    public static Paint createTexturePaint(@NonNull PatternItem pattern, @NonNull Resources res) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, pattern.getResourceId());
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        paint.setStyle(Paint.Style.FILL);
        // REPEAT on both axes tiles the decoded pattern over any area this paint fills.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        return paint;
    }

    public static Matrix computeCollageMatrix(DecodedImage image, PhotoCollageLayout layout,
                                              int cellIndex, float renderScale) {
        RectF rect = new RectF();
        PhotoCollageCell cell = layout.getCell(cellIndex);

        layout.computeCellRect(cellIndex, rect);
        // The cell rect comes in layout units and is scaled here to render pixels; the int casts
        // below then drop any fraction.
        scaleAndRoundRect(rect, renderScale);

        int rectWidth = (int) rect.width();
        int rectHeight = (int) rect.height();
        float userScale = cell.zoom;

        // Transform the image to fit into the collage, then transform again to adjust to the user
        // scale and focus point.
        Matrix matrix = image.createTransformMatrix(rectWidth, rectHeight, 2);
        RectF contentRect = new RectF(0, 0, image.getWidth(), image.getHeight());

        // After mapping, contentRect holds the image bounds after the fit, so baseWidth/baseHeight
        // are the fitted size before the user zoom.
        matrix.mapRect(contentRect);

        float baseWidth = contentRect.width();
        float baseHeight = contentRect.height();
        float contentWidth = baseWidth * userScale;
        float contentHeight = baseHeight * userScale;

        // Translate so that the content is centered then center the image on the focus point
        // and clamp it to the user view bounds.
        float focusX = cell.focusX;
        float focusY = cell.focusY;
        // Focus is a fraction of the zoomed content; with contentWidth 800, rectWidth 400 and
        // focusX 0.5, offsetX = 400 - 200 = 200. rectWidth / 2 is integer division.
        float offsetX = focusX * contentWidth - rectWidth / 2;
        float offsetY = focusY * contentHeight - rectHeight / 2;

        offsetX = clampOffsetX(offsetX, contentWidth, rectWidth);
        offsetY = clampOffsetY(offsetY, contentHeight, rectHeight);

        matrix.postScale(userScale, userScale);
        // With contentWidth 300 and rectWidth 400 the shift is (400 - 300) / 2 = 50, which centers
        // it; otherwise the clamped offset is negated.
        matrix.postTranslate(
                contentWidth <= rectWidth ? (rectWidth - contentWidth) / 2 : -offsetX,
                contentHeight <= rectHeight ? (rectHeight - contentHeight) / 2 : -offsetY);

        return matrix;
    }

    /**
     * Keeps the offset within 0 to width - viewWidth; with width 800 and viewWidth 400, an offset
     * of 500 becomes 400 and -30 becomes 0.
     */
    private static float clampOffsetX(float offset, float width, int viewWidth) {
        if (offset < 0.0f) {
            offset = 0.0f;
        }

        return offset + viewWidth > width ? width - viewWidth : offset;
    }

    /**
     * Same clamp as clampOffsetX, applied to the vertical axis.
     */
    private static float clampOffsetY(float offset, float height, int viewHeight) {
        if (offset < 0.0f) {
            offset = 0.0f;
        }

        return offset + viewHeight > height ? height - viewHeight : offset;
    }
}

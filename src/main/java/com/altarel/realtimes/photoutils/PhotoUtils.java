/*
 * Crops, tone-adjusts and masks one Android bitmap held in a field. smartCrop shrinks a copy so
 * its shorter side is 768 pixels and can look for faces on it. When the target aspect is wider
 * than the image, it turns the copy a quarter turn. It then hands the pixels and face boxes to the
 * native crop routine and maps the four-int result back to original coordinates. autoAdjust runs
 * native tone adjustment over the full-size pixels, and roundCorners replaces the held bitmap with
 * a masked copy, so later calls work on the rounded image.
 */
package com.altarel.realtimes.photoutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.altarel.realtimes.internal.JNIPhotoUtils;

import java.util.ArrayList;

public final class PhotoUtils {

    /**
     * Read from the bitmap at construction; roundCorners swaps in a bitmap of the same size, so
     * these values stay valid.
     */
    final int width;
    final int height;
    final int pixelCount;

    Bitmap bitmap;

    public PhotoUtils(Bitmap bitmap)
    {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixelCount = width * height;
        this.bitmap = bitmap;
    }

    /**
     * Returns a crop rectangle in original-bitmap pixels for targetCropAspect, given as width over
     * height like imageAspect; the held bitmap itself is not modified.
     */
    public Rect smartCrop(float targetCropAspect, boolean detectFaces)
    {
        ArrayList<RectF> faces = new ArrayList<>();

        long start = System.currentTimeMillis();

        float imageAspect = (float)width / height;

        // Scale image down
        final int size = 768;
        // For 4000x3000 this gives 1024x768, and a portrait 3000x4000 gives 768x1024.
        int scaledWidth = width < height ? size : (int)(size * ((float)width / height));
        int scaledHeight = height < width ? size : (int)(size * ((float)height / width));

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

        // These map scaled coordinates back, about 3.906 on both axes in the 4000x3000 example;
        // each axis has its own factor because int truncation can make them differ.
        float xScale = (float)width / scaledWidth;
        float yScale = (float)height / scaledHeight;

        // Scaled size before any rotation
        float unrotatedWidth = scaledWidth;
        float unrotatedHeight = scaledHeight;

        // Find possible face(s) in image
        if (detectFaces)
        {
            // At most ten faces are reported, and their coordinates are in the scaled bitmap's
            // space.
            FaceDetector.Face[] facesArray = new FaceDetector.Face[10];
            FaceDetector detector = new FaceDetector(scaledWidth, scaledHeight, 10);
            int facesFound = detector.findFaces(scaledBitmap, facesArray);
            if (facesFound > 0)
            {
                for (int i = 0; i < facesFound; i++)
                {
                    // Low-confidence detections are skipped, so faces can stay empty even when
                    // facesFound is positive.
                    if (facesArray[i].confidence() < FaceDetector.Face.CONFIDENCE_THRESHOLD)
                    {
                        continue;
                    }

                    float eyesDistance = facesArray[i].eyesDistance();
                    PointF midpoint = new PointF();
                    facesArray[i].getMidPoint(midpoint);
                    faces.add(faceRect(eyesDistance, midpoint));
                }
            }
        }
        log("PhotoUtils", "detecting faces: " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();

        // If target-aspect > image-aspect, rotate
        boolean rotated = false;
        // When the target is wider than the image, for example 16:9 on 4:3, the image and faces
        // are turned 90 degrees clockwise and both aspects inverted, so the native call always
        // gets a target no wider than the image.
        if (targetCropAspect > imageAspect)
        {
            rotated = true;

            // Rotate Image
            imageAspect = 1f / imageAspect;
            targetCropAspect = 1f / targetCropAspect;

            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledWidth, scaledHeight, matrix, true);

            for (RectF face : faces)
            {
                // Passes the height from before the swap, which is the height of the unrotated
                // image the faces were found in.
                rotateRect(face, scaledHeight);
            }

            int tmp = scaledWidth;
            scaledWidth = scaledHeight;
            scaledHeight = tmp;
        }

        // Crop Photo
        int[] cropBuffer = new int[4];
        // Width and height are already swapped at this point, so the buffer size and stride match
        // the rotated bitmap.
        int[] pixels = new int[scaledWidth * scaledHeight];
        scaledBitmap.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);

        if (faces.isEmpty())
        {
            // With no faces, a one-element array is passed together with a count of 0.
            int[] facesArray = new int[1];
            new JNIPhotoUtils().cropPhoto(pixels, facesArray, 0, scaledWidth, scaledHeight, imageAspect, targetCropAspect, cropBuffer);
            log("PhotoUtils", "No Faces: " + (System.currentTimeMillis() - start));

        }
        else
        {
            // Find optimal crop
            int[] facesArray = new int[faces.size() * 4];
            int facesArrayCurrent = 0;
            for (RectF face : faces)
            {
                // Each face is packed as left, top, right, bottom, four ints per face with
                // fractions truncated; the count passed below is this array's length.
                facesArray[facesArrayCurrent + 0] = (int)face.left;
                facesArray[facesArrayCurrent + 1] = (int)face.top;
                facesArray[facesArrayCurrent + 2] = (int)face.right;
                facesArray[facesArrayCurrent + 3] = (int)face.bottom;
                facesArrayCurrent += 4;
            }

            new JNIPhotoUtils().cropPhoto(pixels, facesArray, facesArray.length, scaledWidth, scaledHeight, imageAspect, targetCropAspect, cropBuffer);
            log("PhotoUtils", "Found faces: " + faces.size() + "   " + (System.currentTimeMillis() - start));
        }

        // Return back cropped region, upscaled back to original size and pre-rotation
        RectF cropRect = new RectF(cropBuffer[0], cropBuffer[1], cropBuffer[2], cropBuffer[3]);

        // Rotate back
        if (rotated)
        {
            // Only the rotated crop's left and right are mapped back, becoming top and bottom, and
            // the result spans the full unrotated width. On 1024x768, a rotated left of 100 and
            // right of 600 give top 168, bottom 668, left 0 and right 1024.
            float rotatedLeft = cropRect.left;
            cropRect.left = 0;
            cropRect.top = (int)(unrotatedHeight - cropRect.right);
            cropRect.right = unrotatedWidth;
            cropRect.bottom = (int)(unrotatedHeight - rotatedLeft);
        }

        // Scale up
        int left = (int)(cropRect.left * xScale);
        int top = (int)(cropRect.top * yScale);
        int right = (int)(cropRect.right * xScale);
        int bottom = (int)(cropRect.bottom * yScale);

        return new Rect(left, top, right, bottom);
    }

    public AutoAdjustInfo autoAdjust()
    {
        // The native call fills slot 0, which is read as 1 when the pixels were adjusted, and slot
        // 1, which is passed on as the gamma.
        float[] returnValue = new float[2];
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        new JNIPhotoUtils().adjustPhoto(pixels, width, height, returnValue);
        boolean isAdjusted = returnValue[0] == 1;
        if (isAdjusted)
        {
            // Pixels changed by the native call are copied back only when flagged; setPixels needs
            // a mutable bitmap.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return new AutoAdjustInfo(isAdjusted, returnValue[1]);
    }

    public Bitmap roundCorners(float radius){

        if (radius < 0 || radius > 1)
        {
            throw new IllegalArgumentException("Radius must be in bounds: [0,1]: " + radius);
        }

        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        Rect rect = new Rect(0,0,width,height);
        RectF rectF = new RectF(rect);

        // Radius is a fraction of half the shorter side: 800x600 with 0.5 gives 150 px corners,
        // and 1 makes the shorter sides fully round.
        float cornerRadiusPx = (Math.min(width, height) * radius) / 2;

        // Clear screen
        canvas.drawARGB(0, 0, 0, 0);

        // Draw mask
        canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, paint);

        // Draw image
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN the image shows only where the mask was painted, so the corners stay
        // transparent.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The held bitmap is replaced, so later smartCrop and autoAdjust calls see the rounded
        // copy.
        bitmap = outputBitmap;
        return bitmap;
    }

    private RectF faceRect(float eyesDistance, PointF midpoint)
    {
        // Builds a box 2.63 eye-distances wide and 1/0.74 times as tall, centred on the midpoint:
        // eyes 40 apart at (200, 150) give about left 147.4, top 78.9, right 252.6, bottom 221.1.
        float faceWidth = eyesDistance * 2.63f;
        float faceHeight = faceWidth / 0.74f;
        float left = midpoint.x - faceWidth / 2;
        float top = midpoint.y - faceHeight / 2;
        float right = faceWidth + left;
        float bottom = faceHeight + top;
        return new RectF(left, top, right, bottom);
    }

    private void rotateRect(RectF rectF, int imageHeight)
    {
        // Maps each corner through a 90-degree clockwise turn, (x, y) to (imageHeight - y, x); the
        // old bottom-left becomes the new top-left and the old top-right the new bottom-right.
        PointF newTopLeft = new PointF(rectF.left, rectF.bottom);
        PointF newBottomRight = new PointF(rectF.right, rectF.top);

        newTopLeft = new PointF(imageHeight - newTopLeft.y, newTopLeft.x);
        newBottomRight = new PointF(imageHeight - newBottomRight.y, newBottomRight.x);
        rectF.left = newTopLeft.x;
        rectF.top = newTopLeft.y;
        rectF.right = newBottomRight.x;
        rectF.bottom = newBottomRight.y;
    }

    // Logging is disabled.
    private void log(String tag, String msg)
    {
    }
}

/*
 * Shows a bitmap inside an Android view, either set directly or fetched by URL through
 * ImageManager, with an optional placeholder color and image, border and corner badge on top.
 * onDraw starts a URL fetch lazily when no image is held, no request is pending and the last load
 * did not fail. onResult later stores the result on the UI thread and starts a 350 ms cross-fade
 * from placeholder to content. Layout matrices for content and placeholder are built on first draw
 * and discarded whenever mode, image or bounds change. Size, configuration and detach events drop
 * URL-loaded content so that the next draw fetches it again.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageCallback;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

import java.lang.ref.SoftReference;

public class ImageView extends View implements Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener, ImageCallback, CancellableImageCell {

    /**
     * Shared by every instance and created once by the first constructor. Each bordered draw
     * overwrites the stroke width and color, so a view's border settings take effect only while it
     * draws.
     */
    private static Paint borderPaint;
    private static Paint fillPaint;

    private byte maskType;
    private byte contentMode;
    private byte placeholderContentMode;
    private URL imageURL;

    private boolean loadFailed;

    /**
     * Strong reference used only for bitmaps given to setImage, so the soft reference below cannot
     * lose them; drawing itself always reads through contentImageRef.
     */
    private DecodedImage contentImage;
    /**
     * For URL loads this soft reference is the only hold on the image, so the runtime may clear it
     * under memory pressure, and onDraw then requests the image again.
     */
    private SoftReference<DecodedImage> contentImageRef;
    private ImageOptions imageRequestOptions;
    private ValueAnimator fadeAnimator;
    /**
     * Runs from 0 to 1 while fadeAnimator is non-null and is ignored otherwise.
     */
    private float fadeProgress;
    private Matrix contentMatrix;
    private Bitmap badge;
    private int badgeLocation;
    private int placeholderBackgroundColor;
    private Matrix placeholderMatrix;
    private Paint drawPaint;
    private DecodedImage placeholderImage;
    private float borderWidth;
    private int borderColor;
    /**
     * Identity of the request this view is waiting for; onResult compares against it to drop stale
     * results, and a non-null value stops onDraw from enqueuing another one.
     */
    private ImageRequest pendingRequest;
    /**
     * Raised when a request is enqueued while a fade is still running; a non-zero value makes the
     * next successful result appear without fading and resets it to zero.
     */
    private byte retryCount;

    public ImageView(Context context) {
        this(context, null);
    }

    public ImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Both shared paints are created together, so testing one of them is enough.
        if (fillPaint == null) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(0.0f);
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        // defaults for attributes from attrs.xml
        placeholderBackgroundColor = Color.TRANSPARENT;
        // Content defaults to scaling mode 2 and the placeholder to mode 1; values 0 to 2 go
        // straight to createTransformMatrix.
        contentMode = 2;
        placeholderContentMode = 1;
        maskType = 0;
        borderWidth = 0.0f;
        borderColor = Color.WHITE;

        // Used for every URL request this view makes; getImageRequestOptions hands out this same
        // object, so changes affect later requests.
        imageRequestOptions = new ImageOptions();
        imageRequestOptions.setQuality(10);
        imageRequestOptions.setRetryCount(0);
        imageRequestOptions.setSampleSize(1);
        imageRequestOptions.setUseDisk(false);

        // One paint serves the background, placeholder, content and badge; its color or alpha is
        // set again before each use.
        drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setColor(Color.TRANSPARENT);
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Drawing cache is off, so each invalidate repaints through onDraw with the current fade
        // alpha.
        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageView);

            try {
                maskType = (byte) a.getInt(R.styleable.ImageView_maskType, maskType);
                contentMode = (byte) a.getInt(R.styleable.ImageView_contentMode, contentMode);
                placeholderBackgroundColor = a.getColor(R.styleable.ImageView_placeholderBackgroundColor, placeholderBackgroundColor);
                // Read as a whole pixel size, with the float default truncated to int.
                borderWidth = a.getDimensionPixelSize(R.styleable.ImageView_iv_borderWidth, (int) borderWidth);
                borderColor = a.getColor(R.styleable.ImageView_iv_borderColor, borderColor);

                int resid = a.getResourceId(R.styleable.ImageView_placeholderImage, 0);

                if (resid != 0) {
                    placeholderImage = new DecodedImage(BitmapFactory.decodeResource(getResources(), resid));
                }

                resid = a.getResourceId(R.styleable.ImageView_badge, 0);

                if (resid != 0) {
                    badge = BitmapFactory.decodeResource(getResources(), resid);
                }

                // android:src is read from the raw attribute set in the Android namespace rather
                // than from the styleable array.
                resid = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

                if (resid != 0) {
                    setImageResource(resid);
                }
            }
            finally {
                // Recycled in finally so the TypedArray is released even when a bitmap decode
                // throws.
                a.recycle();
            }
        }

    }

    public ImageOptions getImageRequestOptions() {
        return imageRequestOptions;
    }

    public int getMaskType() {
        return maskType;
    }

    /**
     * Only 0 and 1 change drawing: 0 strokes a rectangle border, 1 strokes a circle and clips
     * drawn bitmaps to a circle; other values draw no border.
     */
    public void setMaskType(int maskType) {
        if (this.maskType != maskType) {
            this.maskType = (byte) maskType;
            invalidate();
        }
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * Any width of zero or less turns the border off in onDraw.
     */
    public void setBorderWidth(float borderWidth) {
        if (this.borderWidth != borderWidth) {
            this.borderWidth = borderWidth;
            invalidate();
        }
    }

    /**
     * Converts dips to pixels with the display density; for example 2 dips at density 1.5 gives a
     * 3 px border.
     */
    public void setBorderWidthDips(float borderWidthDips) {
        setBorderWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidthDips,
                getResources().getDisplayMetrics()));
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        if (this.borderColor != borderColor) {
            this.borderColor = borderColor;
            invalidate();
        }
    }

    public int getContentMode() {
        return contentMode;
    }

    /**
     * Modes 0 to 2 scale the image to the content box, while 3 to 11 keep its natural size and
     * differ only in alignment. Clearing the matrix makes the next draw rebuild it.
     */
    public void setContentMode(int contentMode) {
        if (contentMode < 0 || contentMode > 11) {
            throw new IllegalArgumentException();
        }

        if (this.contentMode != contentMode) {
            this.contentMode = (byte) contentMode;
            clearContentMatrix();
            invalidate();
        }
    }

    public URL getImageURL() {
        return imageURL;
    }

    /**
     * URLs are compared by reference, so an equal but distinct URL object also resets the content.
     * No request is made here; onDraw enqueues it on the next frame.
     */
    public void setImageURL(URL imageURL) {
        // a failed load is retried even when the URL is unchanged
        if (this.imageURL != imageURL || loadFailed) {
            cancelRequest();
            this.imageURL = imageURL;
            contentImageRef = null;
            contentImage = null;
            loadFailed = false;
            retryCount = 0;
            cancelFadeAnimation();
            clearContentMatrix();
            invalidate();
        }
    }

    public Bitmap getImage() {
        return contentImage != null ? contentImage.getBitmap() : null;
    }

    /**
     * Sets both references and clears the URL, so onDraw draws this bitmap and never requests one.
     */
    public void setImage(Bitmap image) {
        if (getImage() != image) {
            cancelRequest();
            contentImage = new DecodedImage(image);
            contentImageRef = new SoftReference<DecodedImage>(contentImage);
            imageURL = null;
            loadFailed = false;
            retryCount = 0;
            cancelFadeAnimation();
            clearContentMatrix();
            invalidate();
        }
    }

    /**
     * Decodes synchronously on the calling thread.
     */
    public void setImageResource(int resid) {
        setImage(BitmapFactory.decodeResource(getResources(), resid));
    }

    public int getPlaceholderContentMode() {
        return placeholderContentMode;
    }

    public void setPlaceholderContentMode(int placeholderContentMode) {
        if (placeholderContentMode < 0 || placeholderContentMode > 11) {
            throw new IllegalArgumentException();
        }

        if (this.placeholderContentMode != placeholderContentMode) {
            this.placeholderContentMode = (byte) placeholderContentMode;
            clearPlaceholderMatrix();
            invalidate();
        }
    }

    public Bitmap getPlaceholderImage() {
        return placeholderImage != null ? placeholderImage.getBitmap() : null;
    }

    /**
     * A change also cancels any running fade, so a cross-fade in progress jumps straight to the
     * content.
     */
    public void setPlaceholderImage(Bitmap image) {
        if (getPlaceholderImage() != image) {
            placeholderImage = image != null
                ? new DecodedImage(image)
                : null;
            cancelFadeAnimation();
            clearPlaceholderMatrix();
            invalidate();
        }
    }

    public void setPlaceholderImage(int resid) {
        setPlaceholderImage(resid != 0
            ? BitmapFactory.decodeResource(getResources(), resid)
            : null);
    }

    /**
     * Only a color whose alpha byte is non-zero is painted; the transparent default draws nothing.
     */
    public void setPlaceholderBackgroundColor(int placeholderBackgroundColor) {
        if (this.placeholderBackgroundColor != placeholderBackgroundColor) {
            this.placeholderBackgroundColor = placeholderBackgroundColor;
            cancelFadeAnimation();
            invalidate();
        }
    }

    public int getPlaceholderBackgroundColor() {
        return placeholderBackgroundColor;
    }

    public Bitmap getBadge() {
        return badge;
    }

    public void setBadge(Bitmap badge) {
        if (badge != this.badge) {
            this.badge = badge;
            invalidate();
        }
    }

    public void setBadge(int resid) {
        setBadge(resid != 0
            ? BitmapFactory.decodeResource(getResources(), resid)
            : null);
    }

    public int getBadgeLocation() {
        return badgeLocation;
    }

    /**
     * Valid values are 0 to 4; onDraw places the badge at the top-left for 0, top-right for 1,
     * bottom-right for 2, bottom-left for 3 and centered for 4.
     */
    public void setBadgeLocation(int badgeLocation) {
        if (badgeLocation < 0 || badgeLocation > 4) {
            throw new IllegalArgumentException();
        }

        if (this.badgeLocation != badgeLocation) {
            this.badgeLocation = badgeLocation;
            invalidate();
        }
    }

    /**
     * Returns null when no reference is held or the runtime has cleared it.
     */
    private DecodedImage getContentImage() {
        if (contentImageRef != null) {
            DecodedImage contentImage = contentImageRef.get();

            if (contentImage != null) {
                return contentImage;
            }
        }

        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless a dimension is EXACTLY, the view asks for padding plus the image's display size,
        // never less than the suggested minimum, capped under AT_MOST. With 8 px padding on each
        // side and a 100 px image under AT_MOST 90, the width is 116 capped to 90. Before a URL
        // image arrives, only padding is measured.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            DecodedImage contentImage = getContentImage();
            int measuredWidth = Math.max(getPaddingLeft()
                    + (contentImage != null ? contentImage.getDisplayWidth() : 0)
                    + getPaddingRight(), getSuggestedMinimumWidth());

            if (widthMode == MeasureSpec.AT_MOST) {
                widthSize = Math.min(measuredWidth, widthSize);
            }
            else {
                widthSize = measuredWidth;
            }
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            DecodedImage contentImage = getContentImage();
            int measuredHeight = Math.max(getPaddingTop()
                    + (contentImage != null ? contentImage.getDisplayHeight() : 0)
                    + getPaddingBottom(), getSuggestedMinimumHeight());

            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(measuredHeight, heightSize);
            }
            else {
                heightSize = measuredHeight;
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Drops URL-loaded content, which was requested for the old content box, so the next draw
        // asks for one matching the new size.
        reset();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        reset();
    }

    @Override
    protected void onDetachedFromWindow() {
        reset();
        super.onDetachedFromWindow();
    }

    // Aligns the mapped image inside the given rectangle according to the mode
    private void applyContentGravity(int contentMode, int left, int top, int width,
                                     int height, DecodedImage image, Matrix imageMatrix) {
        // Mapping the image bounds through the prepared matrix gives its on-screen size after
        // scaling and rotation, which the alignment below needs.
        RectF sourceRect = new RectF(0.0f, 0.0f, image.getWidth(),
                                     image.getHeight());

        imageMatrix.mapRect(sourceRect);

        float x = 0.0f;
        float y = 0.0f;
        float sourceWidth = sourceRect.width();
        float sourceHeight = sourceRect.height();

        // For mode 7 with left 0, width 200 and a mapped width of 120, x is 80 and the image sits
        // flush right, centered vertically. Modes 0 to 3 fall to the default and are centered both
        // ways.
        switch (contentMode) {
        case 4:
            x = left + (width - sourceWidth) / 2;
            y = top;
            break;
        case 5:
            x = left + (width - sourceWidth) / 2;
            y = top + height - sourceHeight;
            break;
        case 6:
            x = left;
            y = top + (height - sourceHeight) / 2;
            break;
        case 7:
            x = left + width - sourceWidth;
            y = top + (height - sourceHeight) / 2;
            break;
        case 8:
            x = left;
            y = top;
            break;
        case 9:
            x = left + width - sourceWidth;
            y = top;
            break;
        case 10:
            x = left;
            y = top + height - sourceHeight;
            break;
        case 11:
            x = left + width - sourceWidth;
            y = top + height - sourceHeight;
            break;
        default:
            x = left + (width - sourceWidth) / 2;
            y = top + (height - sourceHeight) / 2;
            break;
        }

        // Appended after the scale or orientation so the offset is in view coordinates.
        imageMatrix.postTranslate(x, y);
    }

    private void clearPlaceholderMatrix() {
        placeholderMatrix = null;
    }

    private void updatePlaceholderMatrix(DecodedImage placeholderImage, int left, int top,
                                         int width, int height) {
        // Built only when cleared, so repeated draws reuse it until a mode, image or layout change
        // sets it to null.
        if (placeholderMatrix == null) {
            switch (placeholderContentMode) {
            case 0:
                placeholderMatrix = placeholderImage.createTransformMatrix(width, height, 0);
                break;
            case 1:
                placeholderMatrix = placeholderImage.createTransformMatrix(width, height, 1);
                break;
            case 2:
                placeholderMatrix = placeholderImage.createTransformMatrix(width, height, 2);
                break;
            default:
                // Modes 3 and up keep natural size with only orientation applied, and alignment
                // comes from applyContentGravity.
                placeholderMatrix = placeholderImage.getOrientationMatrix();
                break;
            }

            applyContentGravity(placeholderContentMode, left, top, width, height,
                                placeholderImage, placeholderMatrix);
        }

    }

    private void clearContentMatrix() {
        contentMatrix = null;
    }

    private void updateContentMatrix(DecodedImage contentImage, int left, int top,
                                     int width, int height) {
        if (contentMatrix == null) {
            switch (contentMode) {
            case 0:
                contentMatrix = contentImage.createTransformMatrix(width, height, 0);
                break;
            case 1:
                contentMatrix = contentImage.createTransformMatrix(width, height, 1);
                break;
            case 2:
                contentMatrix = contentImage.createTransformMatrix(width, height, 2);
                break;
            default:
                contentMatrix = contentImage.getOrientationMatrix();
                break;
            }

            applyContentGravity(contentMode, left, top, width, height,
                                contentImage, contentMatrix);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // New bounds invalidate both cached matrices because they were computed from the old
        // padded box.
        if (changed) {
            clearContentMatrix();
            clearPlaceholderMatrix();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        // Content box inside the padding, clamped at zero when padding exceeds the view size.
        int width = Math.max(getWidth() - left - getPaddingRight(), 0);
        int height = Math.max(getHeight() - top - getPaddingBottom(), 0);

        final int maxAlpha = 255;

        // During a fade the content alpha rises while the placeholder's falls: at progress 0.4 the
        // content gets 102 and the placeholder 153. Without a fade both are 255.
        int contentAlpha = fadeAnimator != null ? (int) (fadeProgress * maxAlpha) : maxAlpha;
        int placeholderAlpha = fadeAnimator != null ? maxAlpha - contentAlpha : maxAlpha;

        boolean useBgColor = (placeholderBackgroundColor & 0xff000000) != 0;

        DecodedImage contentImage = getContentImage();

        // Requests at most once at a time: skipped while a request is pending, and after a failure
        // until setImageURL clears loadFailed. The padded box sizes the request.
        if (imageURL != null && contentImage == null && pendingRequest == null && !loadFailed) {
            contentImage = requestContentImage(imageURL, width, height, contentMode);
            // A null result is wrapped too, whose get returns null, so the next draw still sees no
            // image.
            contentImageRef = new SoftReference<DecodedImage>(contentImage);
        }

        // The placeholder shows while there is no content, and under the content while it fades
        // in.
        if (contentImage == null || fadeAnimator != null) {
            if (useBgColor || placeholderImage != null) {
                if (useBgColor) {
                    drawPaint.setColor(placeholderBackgroundColor);
                    drawPaintRect(canvas, drawPaint, left, top, left + width, top + height);
                }

                if (placeholderImage != null) {
                    updatePlaceholderMatrix(placeholderImage, left, top, width, height);
                    drawBitmapMatrix(placeholderImage.getBitmap(), placeholderMatrix, placeholderAlpha, canvas);
                }
            }
        }

        if (contentImage != null || (fadeAnimator != null && contentImage != null)) {
            updateContentMatrix(contentImage, left, top, width, height);
            drawBitmapMatrix(contentImage.getBitmap(), contentMatrix, contentAlpha, canvas);
        }

        // The border is stroked over the whole view bounds, ignoring padding.
        if (borderWidth > 0.0f) {
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            drawMask(canvas, borderPaint, maskType);
        }

        // The badge is placed within the padded box and drawn with the content alpha, so it fades
        // in along with the content.
        if (badge != null) {
            int bw = badge.getWidth();
            int bh = badge.getHeight();
            float x;
            float y;

            switch (badgeLocation) {
            case 1:
                x = left + width - bw;
                y = top;
                break;
            case 2:
                x = left + width - bw;
                y = top + height - bh;
                break;
            case 3:
                x = left;
                y = top + height - bh;
                break;
            case 4:
                x = left + (width - bw) / 2;
                y = top + (height - bh) / 2;
                break;
            default:
                x = left;
                y = top;
                break;
            }

            drawBitmapAt(badge, x, y, contentAlpha, canvas);
        }
    }

    /**
     * Protected so subclasses can change how the placeholder background is painted.
     */
    protected void drawPaintRect(@NonNull Canvas canvas, @NonNull Paint paint, int left, int top, int right, int bottom) {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    protected void drawMask(Canvas canvas, Paint paint, int maskType) {
        int w = getWidth();
        int h = getHeight();

        switch (maskType) {
        case 0:
            canvas.drawRect(0.0f, 0.0f, w, h, paint);
            break;
        case 1:
            // Shrinks the radius by half the stroke so the stroke stays inside the view; with w
            // 100, h 80 and stroke 4, the radius is min(48, 38), which is 38.
            float radius = paint.getStrokeWidth() / 2.0f;
            float cx = w / 2;
            float cy = h / 2;
            canvas.drawCircle(cx, cy, Math.min(cx - radius, cy - radius), paint);
            break;
        default:
            break;
        }
    }

    /**
     * Recycled bitmaps are skipped and any exception while drawing is swallowed, so a bad bitmap
     * leaves that layer blank for the frame.
     */
    private void drawBitmapMatrix(Bitmap bitmap, Matrix matrix, int alpha, Canvas canvas) {
        try {
            if (!bitmap.isRecycled()) {
                if (maskType == 1) {
                    // clip to a circle for the ellipse mask
                    bitmap = makeCircular(bitmap);
                }

                drawPaint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, matrix, drawPaint);
            }
        }
        catch (Exception e) {
        }
    }

    private void drawBitmapAt(Bitmap bitmap, float left, float top, int alpha, Canvas canvas) {
        try {
            if (!bitmap.isRecycled()) {
                drawPaint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, left, top, drawPaint);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Paints an opaque circle centered on the bitmap with half its width as radius. SRC_IN then
     * keeps source pixels only where the circle was painted, and everything outside stays
     * transparent.
     */
    private Bitmap makeCircular(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        int cx = bitmap.getWidth() / 2;
        int cy = bitmap.getHeight() / 2;
        int radius = bitmap.getWidth() / 2;

        canvas.drawCircle(cx, cy, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Modes 0 to 2 request the image at the content box size with the same scaling. Other modes
     * pass -1 for both sizes with scaling 1, so the image is not fitted to the box.
     */
    private DecodedImage requestContentImage(URL url, int width, int height, int contentMode) {
        int scalingMode;

        // the scaling content modes load at view size, the others at full size
        switch (contentMode) {
        case 0:
            scalingMode = 0;
            break;
        case 1:
            scalingMode = 1;
            break;
        case 2:
            scalingMode = 2;
            break;
        default:
            width = -1;
            height = -1;
            scalingMode = 1;
            break;
        }

        ImageManager imageManager = ImageManager.getInstance();
        // A cache hit returns at once, so no fade runs; the matrix is cleared to fit the new
        // image.
        DecodedImage image = imageManager.getCached(url, width, height, 3);

        if (image == null) {
            if (fadeAnimator != null) {
                retryCount = (byte) Math.min(retryCount + 1, Byte.MAX_VALUE);
            }

            // On a miss, null is returned and the placeholder is drawn until onResult delivers the
            // image.
            pendingRequest = imageManager.enqueue(url, width, height,
                    scalingMode, imageRequestOptions, this);
            image = null;
        }
        else {
            clearContentMatrix();
        }

        return image;
    }

    @Override
    public void onResult(final ImageRequest request, final DecodedImage image, final Throwable exception) {
        // Posted so the fields are updated on the view's thread, where onDraw reads them.
        post(new Runnable() {

            @Override
            public void run() {
                // ignore results of requests that are no longer pending
                if (pendingRequest == request) {
                    pendingRequest = null;

                    contentImageRef = image != null
                            ? new SoftReference<DecodedImage>(image)
                            : null;
                    // A failure leaves loadFailed set, which stops onDraw from requesting again
                    // until a new URL is set.
                    loadFailed = exception != null;

                    clearContentMatrix();

                    if (image != null) {
                        // A result that arrived after a retry is shown at once; otherwise it fades
                        // in over the placeholder.
                        if (retryCount >= 1) {
                            retryCount = 0;
                            cancelFadeAnimation();
                            invalidate();
                        }
                        else {
                            startFadeAnimation();
                        }
                    }
                    else {
                        cancelFadeAnimation();
                        invalidate();
                    }
                }
            }

        });
    }

    @Override
    public void cancelRequest() {
        ImageRequest request = pendingRequest;

        if (request != null) {
            pendingRequest = null;
            contentImageRef = null;
            loadFailed = false;
            clearContentMatrix();
            cancelFadeAnimation();
            invalidate();

            ImageManager.getInstance().cancel(request);
        }
    }

    /**
     * Only URL-loaded content is dropped; a bitmap from setImage is kept because imageURL is null
     * then.
     */
    private void reset() {
        if (imageURL != null) {
            cancelRequest();
            cancelFadeAnimation();
            clearContentMatrix();
            contentImageRef = null;
        }
    }

    private void startFadeAnimation() {
        // Animates from 0 to 1 over 350 ms; this view receives each frame in onAnimationUpdate and
        // the end in onAnimationEnd.
        fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeAnimator.setDuration(350);
        fadeAnimator.addUpdateListener(this);
        fadeAnimator.addListener(this);
        fadeAnimator.start();
    }

    private void cancelFadeAnimation() {
        ValueAnimator animator = fadeAnimator;

        if (animator != null) {
            // cancel() reports onAnimationEnd to the listener, which re-enters this method and
            // finishes the cleanup; the steps after it then repeat that work harmlessly.
            animator.cancel();
            animator.removeListener(this);
            animator.removeUpdateListener(this);
            fadeAnimator = null;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A natural end drops the animator, so later draws use full alpha; the last update has
        // already drawn progress 1.
        cancelFadeAnimation();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame stores the progress and redraws with the new alpha values.
        fadeProgress = (Float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

}

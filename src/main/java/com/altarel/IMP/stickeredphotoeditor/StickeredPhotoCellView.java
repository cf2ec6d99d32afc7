/*
 * Shows one photo cell's artwork inside the view's padding, lets it be zoomed between 1x and 4x
 * and panned, and keeps the cell's OverlayState scale and normalized center in step with what is
 * on screen. setCell compares the new cell's artwork URL against the shown URL, and its scale and
 * center against the old cell's. A changed image sets reloadPending, and the next onDraw calls
 * loadImageIfNeeded. That method may first show an ImageManager cached copy, then starts a
 * full-size or preview load whose result returns through onResult and setImage. Image size after
 * the base transform and the draw matrix are rebuilt lazily through the baseValid and matrixValid
 * flags, which every change of image, size, zoom or pan clears.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageCallback;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

public final class StickeredPhotoCellView extends View
        implements ImageCallback, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * Every requested zoom factor and every stored cell scale is clamped into this range.
     */
    private static final float MIN_ZOOM = 1.0F;
    private static final float MAX_ZOOM = 4.0F;

    private static final int ANIMATE_DURATION_MILLIS = 200;

    /**
     * EMPTY suppresses the photo so the placeholder is drawn; the other modes draw the image when
     * one is loaded.
     */
    public enum DrawMode {
        NORMAL,
        EMPTY,
        DROP_TARGET,
    }

    /**
     * Non-null while a load is queued; loadImageIfNeeded starts nothing new until onResult sets it
     * back to null.
     */
    private ImageRequest imageRequest;

    private boolean loadFailed;

    /**
     * URL of the image now shown; setCell compares it with the new cell's artwork URL to decide
     * whether a reload is needed.
     */
    private URL imageUrl;

    private DecodedImage image;

    /**
     * True while the queued request is the full-size one, so that a failure falls back to a
     * preview load instead of clearing the image.
     */
    private boolean loadingFullSize;

    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Maps the bitmap into the view; updateDrawMatrix rebuilds it only while matrixValid is false.
     */
    private Matrix drawMatrix = new Matrix();
    private boolean matrixValid = true;

    /**
     * The image's own transform at zoom 1, plus the bitmap bounds mapped through it;
     * ensureBaseMetrics recomputes these when baseValid is false.
     */
    private Matrix baseMatrix = new Matrix();
    private float baseWidth = 0.0F;
    private float baseHeight = 0.0F;
    private float fitScale = 1.0F;
    private boolean baseValid = true;

    private Paint dashPaint;

    @NonNull
    private final Paint placeholderPaint;

    @NonNull
    private final DecodedImage placeholderImage;

    @NonNull
    private final Matrix placeholderMatrix;

    /**
     * Private copy of the state given to setCell; zoom and pan write scale and normalized center
     * back into it.
     */
    private OverlayState cell;
    private DrawMode drawMode;

    private boolean reloadPending;
    /**
     * Kept within MIN_ZOOM..MAX_ZOOM; panX and panY are the pixel offset of the content area's
     * top-left corner within the image at this zoom.
     */
    private float zoomFactor = 1.0F;

    private float panX;
    private float panY;

    /**
     * Content point that stays fixed on screen while zoomAnimator runs.
     */
    private float animFocusX;
    private float animFocusY;

    private ValueAnimator zoomAnimator;

    private float imageAspectRatio = 1.0F;
    private ImageAspectRatioListener aspectRatioListener;

    public StickeredPhotoCellView(Context context) {
        this(context, null);
    }

    public StickeredPhotoCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickeredPhotoCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        Resources res = getResources();

        // Configure the dashed rect drawing.
        float sw = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 2.0F, res.getDisplayMetrics());
        // Dashes and gaps are each 1.2 times the 2-point stroke width.
        float gap = 1.2F * sw;
        dashPaint = new Paint(Paint.DITHER_FLAG);
        dashPaint.setStrokeWidth(sw);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{gap, gap}, 0.0F));

        this.placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.placeholderPaint.setStyle(Paint.Style.FILL);
        this.placeholderPaint.setColor(ResourcesCompat.getColor(res, R.color.grey_999, context.getTheme()));
        // Decoded once and drawn centered at its own pixel size whenever no photo bitmap is
        // available.
        this.placeholderImage = new DecodedImage(BitmapFactory.decodeResource(res, R.drawable.collage_placeholder));
        this.placeholderMatrix = new Matrix();

        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);

        setLayerType(LAYER_TYPE_HARDWARE, dashPaint);
    }

    @Nullable
    public OverlayState getCell() {
        return this.cell;
    }

    /**
     * Changes state only when the artwork URL, scale or center differs; a null cell counts as no
     * URL, scale 1 and center 0. Example: same URL with scale going from 1 to 2 only reapplies the
     * transform, while a new URL defers the work to the reload that onDraw triggers.
     */
    public void setCell(@Nullable OverlayState newCell) {
        OverlayState oldCell = cell;
        // Did the image change (affecting the image data and not other properties)?
        MediaItem mediaItem = newCell != null ? newCell.mediaItem : null;
        URL artworkUrl = mediaItem != null ? mediaItem.getArtworkUrl() : null;
        // True when exactly one URL is null or the two differ; two nulls count as unchanged. The
        // comparison is against the URL of the image actually shown, not the old cell's URL.
        boolean hasNewCellImage = (oldCell != null || newCell != null)
                && ((artworkUrl != null && !artworkUrl.equals(imageUrl))
                || (imageUrl != null && !imageUrl.equals(artworkUrl)));
        // Did anything else change?
        boolean hasNewCellProps = (oldCell != null || newCell != null)
                && ((newCell != null ? newCell.scale : 1.0F) != (oldCell != null ? oldCell.scale : 1.0F)
                || (newCell != null ? newCell.centerX : 0.0F) != (oldCell != null ? oldCell.centerX : 0.0F)
                || (newCell != null ? newCell.centerY : 0.0F) != (oldCell != null ? oldCell.centerY : 0.0F));

        // Cleared on every call, even when nothing changed, so the next load is not skipped
        // because of an earlier failure.
        loadFailed = false;
        if (hasNewCellImage || hasNewCellProps) {
            cell = (newCell != null) ? new OverlayState(newCell) : null;
            if (cell == null) {
                image = null;
            }
            // In EMPTY mode the previous bitmap is dropped as soon as the cell changes.
            if (drawMode == DrawMode.EMPTY && image != null) {
                image = null;
            }
            if (hasNewCellImage) {
                if (imageRequest != null) {
                    cancelLoad();
                }
                // Loading is deferred to onDraw through loadImageIfNeeded, so the view's size is
                // known by the time a request is made.
                reloadPending = true;
            }
            // While a reload is pending, setImage applies the transform later, once the new
            // image's size is known.
            if (hasNewCellProps && !reloadPending) {
                applyCellTransform();
            }
            invalidate();
        }
    }

    public void setDrawMode(DrawMode drawMode) {
        if (this.drawMode != drawMode) {
            this.drawMode = drawMode;
            invalidate();
        }
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public void setZoomFactor(float zoomFactor) {
        zoomTo(zoomFactor, false);
    }

    public void zoomTo(float zoomFactor, boolean animate) {
        zoomAround(zoomFactor, getContentWidth() / 2, getContentHeight() / 2, animate);
    }

    /**
     * Keeps content point (zoomX, zoomY) fixed: the image point under it, panX + zoomX, moves to
     * that value times scaleBy, so pan shifts by the difference. Example: pan 0, focus 100, zoom 1
     * to 2 gives scaleBy 2 and a new pan of 100, which puts old image point 100, now at 200, back
     * under the focus.
     */
    public void zoomAround(float zoomFactor, float zoomX, float zoomY, boolean animate) {
        float newZoomFactor = Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, zoomFactor));
        float scaleBy = newZoomFactor / this.zoomFactor;
        float vfx = panX + zoomX;
        float vfy = panY + zoomY;
        float newX = vfx * scaleBy - vfx;
        float newY = vfy * scaleBy - vfy;

        // The check comes after clamping, so a request beyond a limit while already at that limit
        // does nothing.
        if (this.zoomFactor == newZoomFactor) {
            return;
        }

        // The target scale and center go into cell at once, while zoomFactor and pan are moved
        // frame by frame in onAnimationUpdate.
        if (animate) {
            newX = clampPanX(panX + newX);
            newY = clampPanY(panY + newY);

            cell.scale = newZoomFactor;
            cell.centerX = normalizedX(newX, newZoomFactor);
            cell.centerY = normalizedY(newY, newZoomFactor);

            animateZoom(newZoomFactor, zoomX, zoomY);
        } else {
            this.zoomFactor = newZoomFactor;
            panX = clampPanX(panX + newX);
            panY = clampPanY(panY + newY);

            cell.scale = newZoomFactor;
            cell.centerX = normalizedX(panX, this.zoomFactor);
            cell.centerY = normalizedY(panY, this.zoomFactor);

            invalidateMatrix();
            invalidate();
        }
    }

    public float getPanPositionX() {
        return panX;
    }

    public float getPanPositionY() {
        return panY;
    }

    public float getMaxPanPositionX() {
        return Math.max(getScaledImageWidth() - 1.0F, 0.0F);
    }

    public float getMaxPanPositionY() {
        return Math.max(getScaledImageHeight() - 1.0F, 0.0F);
    }

    /**
     * Clamps both coordinates and returns true only if either one moved, so callers can tell when
     * a drag has hit an edge.
     */
    public boolean panTo(float panX, float panY) {
        panX = clampPanX(panX);
        panY = clampPanY(panY);

        if (panX != this.panX || panY != this.panY) {
            this.panX = panX;
            this.panY = panY;

            if (cell != null) {
                cell.centerX = normalizedX(this.panX, this.zoomFactor);
                cell.centerY = normalizedY(this.panY, this.zoomFactor);
            }

            invalidateMatrix();
            invalidate();

            return true;
        } else {
            return false;
        }
    }

    public void cancelLoad() {
        if (imageRequest != null) {
            ImageManager.getInstance().cancel(imageRequest);
        }
    }

    DecodedImage getImage() {
        return image;
    }

    /**
     * Brings zoomFactor and pan to the cell's stored scale and center. It first rescales pan
     * around the content center as zoomAround does, then replaces pan with center times scaled
     * size minus half the content size. Example: center 0.5, scaled width 2000, content 800 gives
     * pan 600, which shows the middle. With no cell, zoom returns to 1 and pan is clamped from
     * -half content to 0.
     */
    private void applyCellTransform() {
        float newZoomFactor = cell != null
                ? Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, cell.scale))
                : MIN_ZOOM;

        float fx = (float) (getContentWidth() / 2);
        float fy = (float) (getContentHeight() / 2);
        float scaleBy = cell != null ? cell.scale / this.zoomFactor : 1.0F;
        float vfx = this.panX + fx;
        float vfy = this.panY + fy;

        this.zoomFactor = newZoomFactor;
        invalidateMatrix();
        updateDrawMatrix();

        this.panX = clampPanX(panX + (vfx * scaleBy - vfx));
        this.panY = clampPanY(panY + (vfy * scaleBy - vfy));

        invalidateMatrix();
        updateDrawMatrix();

        float ncx = 0.0F;
        float ncy = 0.0F;
        if (cell != null) {
            ncx = cell.centerX;
            ncy = cell.centerY;
        }

        ncx = ncx * getScaledImageWidth() - (getContentWidth() / 2);
        ncy = ncy * getScaledImageHeight() - (getContentHeight() / 2);
        this.panX = clampPanX(ncx);
        this.panY = clampPanY(ncy);

        invalidateMatrix();
    }

    /**
     * Returns while a request is in flight, or when an image exists and no reload is pending. With
     * no image it first shows a cached copy of at most 512 px per side. Then, unless the last load
     * failed, it starts the full-size path when the longer content side exceeds 1126 px, and the
     * preview path otherwise.
     */
    private void loadImageIfNeeded() {
        if (imageRequest != null || (image != null && !reloadPending)) {
            return;
        }

        MediaItem mediaItem = cell != null ? cell.mediaItem : null;
        // Cleared before mediaItem is checked, so a cell without media does not retry on every
        // draw.
        reloadPending = false;

        if (mediaItem != null) {
            int maxWidth = getContentWidth();
            int maxHeight = getContentHeight();

            if (image == null) {
                DecodedImage cachedImage = ImageManager.getInstance().getCached(
                        mediaItem.getArtworkUrl(),
                        Math.min(maxWidth, 512),
                        Math.min(maxHeight, 512),
                        3
                );
                if (cachedImage != null) {
                    setImage(mediaItem.getArtworkUrl(), cachedImage);
                }
            }

            if (loadFailed) {
                return;
            }

            if (Math.max(maxWidth, maxHeight) > 1126) {
                loadFromMediaItem(mediaItem, maxWidth, maxHeight);
            } else {
                loadPreviewFromItem(mediaItem, maxWidth, maxHeight);
            }
        }
    }

    /**
     * Fetches the item from the device, then on the UI thread enqueues the resulting URL at
     * quality 4 with one retry and memory caching only. An error in the callback or an exception
     * from the fetch call falls back to the preview load.
     */
    private void loadFromMediaItem(@NonNull final MediaItem mediaItem, final int maxWidth, final int maxHeight) {
        try {
            mediaItem.fetchFromDevice(-1, new MediaItem.ItemCallback() {
                @Override
                public void onResult(MediaItem item, final MediaItem.ItemResult result, final Exception error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null) {
                                URL url = result.getUrl();
                                ImageOptions options = new ImageOptions();
                                options.setQuality(4);
                                options.setRetryCount(1);
                                options.setSampleSize(0);
                                options.setUseDisk(false);
                                options.setUseMemory(true);
                                loadingFullSize = true;

                                imageRequest = ImageManager.getInstance().enqueue(
                                        url, maxWidth, maxHeight, 1,
                                        options, StickeredPhotoCellView.this
                                );
                            } else {
                                loadPreviewFromItem(mediaItem, maxWidth, maxHeight);
                            }
                        }
                    });
                }
            });
        } catch (Exception error) {
            loadPreviewFromItem(mediaItem, maxWidth, maxHeight);
        }
    }

    /**
     * Preview load of the artwork URL at quality 5, sample size 1, no retries and memory caching
     * only.
     */
    private void loadPreviewFromItem(MediaItem mediaItem, int maxWidth, int maxHeight) {
        ImageOptions options = new ImageOptions();
        options.setQuality(5);
        options.setRetryCount(0);
        options.setSampleSize(1);
        options.setUseDisk(false);
        options.setUseMemory(true);
        loadingFullSize = false;
        imageRequest = ImageManager.getInstance().enqueue(
                mediaItem.getArtworkUrl(), maxWidth, maxHeight, 1, options, this
        );
    }

    /**
     * Reposted with post() so that view fields are only changed on the UI thread. A finished
     * request installs its image. A failed full-size load is retried as a preview, and a failed
     * preview clears the image so the placeholder shows. loadFailed records the error so
     * loadImageIfNeeded stops before starting new loads.
     */
    @Override
    public void onResult(final ImageRequest request, final DecodedImage result, final Throwable error) {
        post(new Runnable() {
            @Override
            public void run() {
                imageRequest = null;
                loadFailed = error != null;
                if (request.isDone()) {
                    setImage(request.getUrl(), result);
                    invalidate();
                } else if (error != null) {
                    if (loadingFullSize) {
                        loadPreviewFromItem(cell.mediaItem, getContentWidth(), getContentHeight());
                    } else {
                        setImage(request.getUrl(), null);
                        invalidate();
                    }
                }
            }
        });
    }

    /**
     * A new image invalidates base metrics and the matrix, then applyCellTransform derives zoom
     * and pan from the cell and the listener is told the aspect ratio. With a null image the base
     * sizes stay zero.
     */
    private void setImage(URL imageUrl, DecodedImage decodedImage) {
        this.image = decodedImage;
        this.imageUrl = imageUrl;
        markBaseInvalid();
        invalidateMatrix();
        applyCellTransform();
        notifyAspectRatio();
    }

    /**
     * Width inside the padding, never negative.
     */
    private int getContentWidth() {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    private int getContentHeight() {
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    private float getScaledImageWidth() {
        ensureBaseMetrics();
        return baseWidth * zoomFactor;
    }

    private float getScaledImageHeight() {
        ensureBaseMetrics();
        return baseHeight * zoomFactor;
    }

    /**
     * Fraction of the scaled image width found at the content center. Example: pan 600, content
     * 800, scaled width 2000 gives (600 + 400) / 2000 = 0.5. A zero scaled width, as when there is
     * no image, returns 0 instead of dividing by zero.
     */
    private float normalizedX(float panX, float zoom) {
        ensureBaseMetrics();
        float ivw = zoom * baseWidth;
        return ivw > 0.0F ? (panX + (float) (getContentWidth() / 2)) / ivw : 0.0F;
    }

    private float normalizedY(float panY, float zoom) {
        ensureBaseMetrics();
        float ivh = zoom * baseHeight;
        return ivh > 0.0F ? (panY + (float) (getContentHeight() / 2)) / ivh : 0.0F;
    }

    private void markBaseInvalid() {
        baseValid = false;
    }

    /**
     * Without an image the base sizes stay zero, so scaled sizes and normalized centers also come
     * out as zero. fitScale takes the larger of the two ratios of content size to base size.
     */
    private void ensureBaseMetrics() {
        if (baseValid) {
            return;
        }

        baseWidth = 0.0F;
        baseHeight = 0.0F;

        if (image != null) {
            int width = getContentWidth();
            int height = getContentHeight();

            baseMatrix = image.createTransformMatrix(width, height, 1);
            RectF rect = new RectF(0.0F, 0.0F, image.getWidth(), image.getHeight());
            baseMatrix.mapRect(rect);
            baseWidth = rect.width();
            baseHeight = rect.height();
            fitScale = Math.max((float) width / baseWidth, (float) height / baseHeight);
        }

        baseValid = true;
    }

    private void invalidateMatrix() {
        matrixValid = false;
    }

    /**
     * Builds drawMatrix as baseMatrix followed by the zoom. On each axis it then centers an image
     * narrower than the content, or shifts it by -pan. Example: content 800 wide, scaled width 600
     * gives dx 100; scaled width 2000 with pan 600 gives dx -600. The placeholder matrix only
     * centers the placeholder at its own size.
     */
    private void updateDrawMatrix() {
        if (matrixValid) {
            return;
        }

        ensureBaseMetrics();

        drawMatrix.reset();
        placeholderMatrix.reset();

        if (image != null) {
            int width = getContentWidth();
            int height = getContentHeight();

            drawMatrix = new Matrix(baseMatrix);
            drawMatrix.postScale(this.zoomFactor, this.zoomFactor);

            // Center the image if it is smaller than the view or
            // pan if it is larger.
            float scaledImageWidth = this.baseWidth * this.zoomFactor;
            float scaledImageHeight = this.baseHeight * this.zoomFactor;
            float dx = scaledImageWidth <= (float) width ? ((float) width - scaledImageWidth) / 2.0F : -this.panX;
            float dy = scaledImageHeight <= (float) height ? ((float) height - scaledImageHeight) / 2.0F : -this.panY;

            drawMatrix.postTranslate(dx, dy);
        }

        if (placeholderImage != null) {
            int width = getContentWidth();
            int height = getContentHeight();

            int pw = placeholderImage.getWidth();
            int ph = placeholderImage.getHeight();

            float dx = (float) ((width - pw) / 2);
            float dy = (float) ((height - ph) / 2);

            placeholderMatrix.postTranslate(dx, dy);
        }

        matrixValid = true;
    }

    /**
     * Limits pan to 0..scaledWidth - width. When the scaled image is narrower than the content,
     * every input becomes that negative difference, for example -200 for 600 inside 800.
     * updateDrawMatrix then centers that axis and ignores pan. Example: width 800, scaled 2000,
     * input 1500 gives 1200.
     */
    private float clampPanX(float panX) {
        panX = panX < 0.0F ? 0.0F : panX;
        int width = getContentWidth();
        float scaledImageWidth = getScaledImageWidth();
        return (float) width + panX > scaledImageWidth ? scaledImageWidth - (float) width : panX;
    }

    private float clampPanY(float panY) {
        panY = panY < 0.0F ? 0.0F : panY;
        int height = getContentHeight();
        float scaledImageHeight = getScaledImageHeight();
        return (float) height + panY > scaledImageHeight ? scaledImageHeight - (float) height : panY;
    }

    /**
     * Records which fraction of the image sat at the old view center, invalidates metrics for the
     * new size, then pans so that the same fraction lands at the new center. Without a valid image
     * the fractions stay 0, so pan clamps to the top-left corner.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float fx = 0.0F;
        float fy = 0.0F;
        // Keep the center of the image in place when the view is resized.
        boolean needsReorient = false;
        // The fractions must be read before markBaseInvalid, while base metrics still match the
        // old size.
        if (image != null && baseValid) {
            fx = (panX + (float) (oldw / 2)) / getScaledImageWidth();
            fy = (panY + (float) (oldh / 2)) / getScaledImageHeight();
            needsReorient = true;
        } else if (placeholderImage != null) {
            needsReorient = true;
        }

        markBaseInvalid();
        invalidateMatrix();
        super.onSizeChanged(w, h, oldw, oldh);

        if (needsReorient) {
            updateDrawMatrix();
            panTo(fx * getScaledImageWidth() - (float) (w / 2), fy * getScaledImageHeight() - (float) (h / 2));
            notifyAspectRatio();
        }
    }

    /**
     * Draws nothing while the content area is empty, which also keeps loading from starting before
     * layout. Otherwise it draws the photo through drawMatrix, or fills the content rectangle with
     * the placeholder color and draws the centered placeholder.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = Math.max(getWidth() - getPaddingRight(), l);
        int b = Math.max(getHeight() - getPaddingBottom(), t);

        if (r - l == 0 || b - t == 0) {
            return;
        }

        loadImageIfNeeded();

        Bitmap bitmap = getBitmapForDrawing();

        if (bitmap != null) {
            updateDrawMatrix();
            canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);
        } else {
            canvas.drawRect(new RectF(l, t, r, b), placeholderPaint);

            if (placeholderImage != null) {
                canvas.drawBitmap(placeholderImage.getBitmap(), placeholderMatrix, bitmapPaint);
            }
        }
    }

    /**
     * Returns the image bitmap only outside EMPTY mode and only if it has not been recycled; null
     * means the placeholder is drawn.
     */
    @Nullable
    protected Bitmap getBitmapForDrawing() {
        if (drawMode != DrawMode.EMPTY) {
            if (image != null) {
                Bitmap bitmap = image.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    return bitmap;
                }
            }

            return null;
        }

        return null;
    }

    /**
     * Stops the pending load and any zoom animation when the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelLoad();
        cancelAnimation();

        super.onDetachedFromWindow();
    }

    /**
     * Also removes both listeners and drops the animator, so the next zoom starts with a fresh
     * one.
     */
    private void cancelAnimation() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator.removeListener(this);
            zoomAnimator.removeUpdateListener(this);
            zoomAnimator = null;
        }
    }

    /**
     * Animates from the current zoomFactor to newFactor over 200 ms; onAnimationUpdate applies
     * each frame around the stored focus point.
     */
    private void animateZoom(float newFactor, float zoomX, float zoomY) {
        cancelAnimation();

        this.animFocusX = zoomX;
        this.animFocusY = zoomY;

        float factor = this.zoomFactor;
        this.zoomAnimator = ValueAnimator.ofFloat(new float[]{factor, newFactor});
        this.zoomAnimator.setDuration(ANIMATE_DURATION_MILLIS);
        this.zoomAnimator.addUpdateListener(this);
        this.zoomAnimator.addListener(this);
        this.zoomAnimator.start();
    }

    /**
     * Each frame zooms relative to the previous frame's factor, so the steps multiply out to the
     * full change. Example: values 1, 1.5, 2 give scaleBy 1.5 and then about 1.333. cell is not
     * touched here, because zoomAround already stored the target.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float newFactor = ((Float) animation.getAnimatedValue()).floatValue();
        float scaleBy = newFactor / this.zoomFactor;
        float vfx = this.panX + this.animFocusX;
        float vfy = this.panY + this.animFocusY;

        this.zoomFactor = newFactor;
        this.panX = clampPanX(this.panX + (vfx * scaleBy - vfx));
        this.panY = clampPanY(this.panY + (vfy * scaleBy - vfy));

        invalidateMatrix();
        invalidate();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        cancelAnimation();
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    public float getImageAspectRatio() {
        return imageAspectRatio;
    }

    public void setImageAspectRatioChangeListener(ImageAspectRatioListener listener) {
        aspectRatioListener = listener;
    }

    /**
     * The value reported is the view's width over its height, not the bitmap's, and it is
     * recomputed only while a listener is set.
     */
    private void notifyAspectRatio() {
        if (aspectRatioListener != null) {
            imageAspectRatio = getWidth() * 1.0F / getHeight();
            aspectRatioListener.onAspectRatioChanged(imageAspectRatio);
        }
    }

    public interface ImageAspectRatioListener {
        void onAspectRatioChanged(float aspectRatio);
    }
}

package com.altarel.IMP.activity.photocollageeditor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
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
import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.util.URL;

/**
 * Class that represents a collage cell view.
 */
public final class PhotoCollageCellView extends View implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, ImageCallback {

    /**
     * An enum that defines different ways to draw a cell.
     */
    public enum DrawMode {
        /**
         * Cell is drawn normally.
         */
        NORMAL,

        /**
         * Cell doesn't have a primary image and it's effectively empty.
         */
        EMPTY,

        /**
         * Cell is a drop target and a dashed border is drawn around its outside edge.
         */
        DROP_TARGET
    }

    /**
     * A callback to listen to certain collage cell related events.
     */
    public interface SmartCropListener {
        /**
         * This method is called when viewport adjustment started.
         */
        void onSmartCropStarted();

        /**
         * This method is called when viewport adjustment finished.
         */
        void onSmartCropFinished();
    }

    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /* Cell.  */
    private PhotoCollageCell cell;

    /* Image to render in the cell.  */
    private DecodedImage image;

    /* Current image load request or null if no request is pending.  */
    private ImageRequest loadRequest;

    /* Way to draw a cell.  */
    private DrawMode drawMode;

    /* Rectangle that represents a region of interest detected by the viewport adjustment algorithm.  */
    private RectF smartCropRect;

    /* Task to detect a viewport.  */
    private AsyncTask<Void, Void, Rect> smartCropTask;

    /* Listener to viewport adjustment events.  */
    private SmartCropListener smartCropListener;

    /* Pan position X.  */
    private float panX;

    /* Pan position Y.  */
    private float panY;

    /* Image matrix to transform the image horizontally and vertically and to zoom.  */
    private Matrix imageMatrix;

    /* Flag to determine if the image matrix must be recalculated.  */
    private boolean matrixValid;

    /* Base image matrix that does a focused scale of the image to fit.  */
    private Matrix baseMatrix;

    /* Scaled image dimensions.  */
    private float imageWidth;
    private float imageHeight;

    /* Flag to determine if the image dimensions must be recalculated.  */
    private boolean dimensionsValid;

    /* Initial zoom factor to fit the image.  */
    private float fitZoom;

    /* Zoom factor to use when rendering the image.  */
    private float zoomFactor;

    /* Pen to draw the dashed border around the cell.  */
    private Paint borderPaint;

    /* Color to fill the cell with when in the drop mode.  */
    private int dropTargetFillColor;

    /* Color to stroke the cell with when in the drop mode.  */
    private int dropTargetStrokeColor;

    /* Pen to cover the cell with when it shows the placeholder image.  */
    private final Paint placeholderPaint;

    /* Placeholder decoded image.  */
    private DecodedImage placeholderImage;

    /* Image matrix to position the placeholder image.  */
    private Matrix placeholderMatrix;

    /* Matrix to position the rounded mask with.  */
    private Matrix maskMatrix;

    /* Optional mask to make rounded corners.  */
    private Bitmap roundedMask;

    /* Mask pen.  */
    private Paint maskPaint;

    /* Corner radius in pixels.  */
    private float cornerRadius;

    /* Flag to determine whether a smart crop was requested but hasn't been done yet.  */
    private boolean smartCropPending;

    /* Flag to determine whether a smart crop is in progress.  */
    private boolean smartCropActive;

    /* URL of the current image.  */
    private URL imageUrl;

    /* Flag to determine whether the image must be reloaded.  */
    private boolean needsReload;

    /* Flag to determine whether the image load failed.  */
    private boolean loadFailed;

    /* Flag to determine whether the image being loaded falls back to a preview image on failure.  */
    private boolean useFallbackLoad;

    /* X coordinate of the cell zoom animation anchor.  */
    private float zoomAnchorX;

    /* Y coordinate of the cell zoom animation anchor.  */
    private float zoomAnchorY;

    /* Cell's zoom animator.  */
    private ValueAnimator zoomAnimator;

    /**
     * Initializes a new collage cell view with the given context.
     *
     * @param context The view context.
     */
    public PhotoCollageCellView(Context context) {
        this(context, null, 0);
    }

    /**
     * Initializes a new collage cell view with the given context and attributes.
     *
     * @param context The view context.
     * @param attrs   The view attributes.
     */
    public PhotoCollageCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Initializes a new collage cell view with the given context, attributes and style.
     *
     * @param context      The view context.
     * @param attrs        The view attributes.
     * @param defStyleAttr The default style.
     */
    public PhotoCollageCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        imageMatrix = new Matrix();
        matrixValid = true;
        baseMatrix = new Matrix();
        // Zoom starts at 1, the lower bound zoomAround enforces.
        fitZoom = zoomFactor = 1;
        dimensionsValid = true;

        Resources resources = getResources();
        // The border width is 2 points in pixels; dashes and gaps are each 1.2 times that.
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 2, resources.getDisplayMetrics());
        float pathLen = margin * 1.2f;
        PathEffect pathEffect = new DashPathEffect(new float[] { pathLen, pathLen }, 0);
        borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setStrokeWidth(margin);
        borderPaint.setPathEffect(pathEffect);

        // Half-transparent black is drawn over the image while the cell is a drop target.
        dropTargetFillColor = Color.argb(127, 0, 0, 0);
        dropTargetStrokeColor = ResourcesCompat.getColor(resources, R.color.accent_on_dark, context.getTheme());

        // Create a placeholder bitmap.
        placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        placeholderPaint.setStyle(Paint.Style.FILL);
        placeholderPaint.setColor(ResourcesCompat.getColor(resources, R.color.grey_999, context.getTheme()));
        placeholderImage = new DecodedImage(BitmapFactory.decodeResource(resources, R.drawable.collage_placeholder));
        placeholderMatrix = new Matrix();

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // DST_IN keeps existing pixels only where the mask is opaque, cutting the corners off the
        // drawn image.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskMatrix = new Matrix();

        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
        // The hardware layer gives the view its own offscreen buffer, so the DST_IN mask in onDraw
        // trims only this view's pixels.
        setLayerType(LAYER_TYPE_HARDWARE, borderPaint);
    }

    // Getters & setters.

    /**
     * Returns a cell this view displays.
     *
     * @return The cell object.
     */
    @Nullable
    public PhotoCollageCell getCell() {
        return cell;
    }

    /**
     * Sets a new cell to display.
     *
     * @param cell The new cell to display.
     */
    public void setCell(@Nullable PhotoCollageCell cell) {
        URL newImageUrl = null;
        boolean changed = false;

        // Check if the bitmap has changed.
        if (this.cell != null || cell != null) {
            if (cell != null && cell.mediaItem != null) {
                newImageUrl = cell.mediaItem.getArtworkUrl();
            }

            if (newImageUrl != null && !newImageUrl.equals(imageUrl)) {
                changed = true;
            } else if (imageUrl != null && !imageUrl.equals(newImageUrl)){
                changed = true;
            }
        }

        // Check if the zoom/focus did change.
        boolean zoomChanged = false;
        if (this.cell != null || cell != null) {
            // A missing cell counts as zoom 1 and focus 0 on either side.
            float newZoom = (cell != null) ? cell.zoom : 1;
            float newFocusX = (cell != null) ? cell.focusX : 0;
            float newFocusY = (cell != null) ? cell.focusY : 0;

            float zoom = (this.cell != null) ? this.cell.zoom : 1;
            float focusX = (this.cell != null) ? this.cell.focusX : 0;
            float focusY = (this.cell != null) ? this.cell.focusY : 0;

            if (zoom != newZoom || focusX != newFocusX || focusY != newFocusY) {
                zoomChanged = true;
            }
        }

        // Clear previous load failure state.
        loadFailed = false;

        // loadFailed is cleared even when nothing changed, so a failed load may be tried again on
        // the next draw.
        if (!changed && !zoomChanged) {
            // No change, don't load the image.
            return;
        }

        if (cell != null) {
            // The view keeps its own PhotoCollageCell. Zoom and focus written by zooming and
            // panning go to it, not to the caller's object.
            this.cell = new PhotoCollageCell(cell);
        } else {
            this.cell = null;
            image = null;
        }

        // In EMPTY mode the image is dropped here, and getBitmapForDrawing hides any later one.
        if (drawMode == DrawMode.EMPTY) {
            // In the empty mode we don't show any images or consume them.
            if (image != null) {
                image = null;
            }
        }

        if (changed) {
            if (loadRequest != null) {
                // Cancel the pending load.
                cancelImageLoad();
            }

            needsReload = true;
        }

        // When a reload is pending, setImage reapplies the transform once the new image arrives.
        if (zoomChanged && !needsReload) {
            // If the image has changed the actual zoom factor is calculated by
            // the new image set method. We only need to apply the transformation
            // if there is no need to reload the image.
            applyCellTransform();
        }

        invalidate();
    }

    /**
     * Sets how to draw the cell.
     *
     * @param mode The way to draw the cell.
     */
    public void setDrawMode(DrawMode mode) {
        if (drawMode != mode) {
            drawMode = mode;
            invalidate();
        }
    }

    /**
     * Schedules a viewport adjustment to make the best crop of the image.
     */
    public void scheduleSmartCrop() {
        // Only flags the request; the crop starts in ensureMatrix once an image is present.
        smartCropPending = true;
        markDimensionsStale();
        markMatrixStale();
        invalidate();
    }

    /**
     * Sets cell corner's radius.
     *
     * @param radius Corner's radius in pixels.
     */
    public void setCornerRadius(float radius) {
        if (cornerRadius != radius) {
            // Negative radii are stored as 0. The mask is dropped and rebuilt at the new radius on
            // the next draw.
            cornerRadius = Math.max(radius, 0);
            roundedMask = null;
            invalidate();
        }
    }

    /**
     * Returns the zoom factor applied to the image.
     *
     * @return The zoom factor.
     */
    public float getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Sets the zoom factor to render the image with.
     *
     * @param zoomFactor The zoom factor to use when rendering the image with.
     */
    public void setZoomFactor(float zoomFactor) {
        applyZoom(zoomFactor, false);
    }

    /**
     * Applies the given zoom factor to the image.
     *
     * @param zoom The zoom factor to apply to the image.
     * @param restore If true, the zoom change is animated.
     */
    public void applyZoom(final float zoom, final boolean restore) {
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();

        // The anchor is the viewport center, in whole pixels.
        zoomAround(zoom, contentWidth / 2, contentHeight / 2, restore);
    }

    /**
     * Sets the zoom factor and the zoom anchor point to render the image with.
     *
     * @param zoom The zoom factor.
     * @param anchorX The X coordinate of the zoom anchor point.
     * @param anchorY The Y coordinate of the zoom anchor point.
     * @param restore If true, the zoom change is animated.
     */
    public void zoomAround(final float zoom, final float anchorX, final float anchorY, final boolean restore) {
        // Zoom is held to [1, 4]: a request of 5 becomes 4 and 0.5 becomes 1. The check below
        // compares the clamped value, so requests past an end do nothing once that end is reached.
        float refZoom = Math.min(4.0f, Math.max(1.0f, zoom));

        // Get a delta to account for the zoom anchor point (that must be centered).
        float deltaZoom = refZoom / zoomFactor;

        // Convert the zoom anchor to screen coordinate.
        float sAnchorX = anchorX + panX;
        float sAnchorY = anchorY + panY;

        // Scale the anchor coordinate by the delta and then get the distance the anchor coordinate moved as a result.
        float deltaX = sAnchorX * deltaZoom - sAnchorX;
        float deltaY = sAnchorY * deltaZoom - sAnchorY;

        if (zoomFactor != refZoom) {
            // When animated, the cell receives the final zoom and focus at once. zoomFactor and
            // the pan are advanced frame by frame in onAnimationUpdate.
            if (restore) {
                // Calculate the new focused region and animate to it.
                float oldZoom = zoomFactor;
                zoomFactor = refZoom;
                float screenX = clampPanX(panX + deltaX);
                float screenY = clampPanY(panY + deltaY);
                zoomFactor = oldZoom;

                // Writes to cell, so a cell must be set before any zoom change.
                cell.zoom = refZoom;
                cell.focusX = toImageFractionX(screenX, refZoom);
                cell.focusY = toImageFractionY(screenY, refZoom);

                animateZoom(refZoom, anchorX, anchorY);
            } else {
                zoomFactor = refZoom;
                panX = clampPanX(panX + deltaX);
                panY = clampPanY(panY + deltaY);

                cell.zoom = refZoom;
                cell.focusX = toImageFractionX(panX, zoomFactor);
                cell.focusY = toImageFractionY(panY, zoomFactor);

                markMatrixStale();
                invalidate();
            }
        }
    }

    /**
     * Applies the zoom factor that makes the image fill the viewport.
     *
     * @param restore If true, the zoom change is animated.
     */
    public void zoomToFit(boolean restore) {
        applyZoom(fitZoom, restore);
    }

    /**
     * Returns the pan position, horizontally.
     *
     * @return The pan position, horizontally.
     */
    public float getPanPositionX() {
        return panX;
    }

    /**
     * Returns the pan position, vertically.
     *
     * @return The pan position, vertically.
     */
    public float getPanPositionY() {
        return panY;
    }

    /**
     * Returns the maximum pan position X that can be adjusted.
     *
     * @return The maximum allowable pan position X, in pixels.
     */
    public float getMaxPanPositionX() {
        return Math.max(getScaledImageWidth() - 1, 0);
    }

    /**
     * Returns the maximum pan position Y that can be adjusted.
     *
     * @return The maximum allowable pan position Y, in pixels.
     */
    public float getMaxPanPositionY() {
        return Math.max(getScaledImageHeight() - 1, 0);
    }

    /**
     * Sets a viewport offset to translate the image.
     *
     * @param x The x coordinate of the pan position.
     * @param y The y coordinate of the pan position.
     */
    public boolean panTo(float x, float y) {
        // Any explicit pan ends an active smart crop, so a late crop result no longer moves the
        // image.
        smartCropActive = false;
        float newPanX = clampPanX(x);
        float newPanY = clampPanY(y);

        // Returns false when clamping leaves the position where it was, such as at an edge.
        if (newPanX != panX || newPanY != panY) {
            panX = newPanX;
            panY = newPanY;
            cell.focusX = toImageFractionX(panX, zoomFactor);
            cell.focusY = toImageFractionY(panY, zoomFactor);
            markMatrixStale();

            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Cancels a pending image load request.
     */
    public void cancelImageLoad() {
        if (loadRequest != null) {
            ImageManager.getInstance().cancel(loadRequest);
        }
    }

    /**
     * Gets an image to render the collage cell this view represents with. The value is
     * NULL if the image isn't loaded yet or it failed to load.
     *
     * @return The collage cell image.
     */
    DecodedImage getImage() {
        return image;
    }

    /**
     * Applies cell's transformation data to the current image.
     */
    private void applyCellTransform() {
        // Runs in three steps. It rescales around the viewport center, clamps the pan, then
        // replaces the pan with one centered on the cell's focus. Without a cell, zoom 1 and focus
        // 0 are used.
        float refZoom = (cell != null) ? Math.min(4.0f, Math.max(1.0f, cell.zoom)) : 1.0f;

        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();

        // Get a delta to account for the zoom anchor point (that must be centered).
        float deltaZoom = 1.0f;
        if (cell != null) {
            deltaZoom = cell.zoom / zoomFactor;
        }

        // Convert the zoom anchor to screen coordinate.
        float sAnchorX = panX + contentWidth / 2;
        float sAnchorY = panY + contentHeight / 2;

        // Now that we know the current screen focus, update current zoom
        // to the new value. This will change the spacing between rendered
        // image and the viewport.
        zoomFactor = refZoom;
        // zoomFactor must already hold the new value here, since the pan clamps below measure the
        // scaled image with it.
        markMatrixStale();
        ensureMatrix();

        // Adjust pan position so that it is focused properly per the given delta zoom.
        float deltaX = sAnchorX * deltaZoom - sAnchorX;
        float deltaY = sAnchorY * deltaZoom - sAnchorY;
        panX = clampPanX(panX + deltaX);
        panY = clampPanY(panY + deltaY);

        markMatrixStale();
        ensureMatrix();

        // Center the focused region.
        float focusX = (cell != null) ? cell.focusX : 0;
        float focusY = (cell != null) ? cell.focusY : 0;
        // Overrides the pan found above by centering the stored focus fraction in the viewport.
        // Example: focusX 0.5, scaled width 2000 and content width 1000 give a pan of 500, then
        // clamped.
        float panPosX = clampPanX(focusX * getScaledImageWidth() - getContentWidth() / 2);
        float panPosY = clampPanY(focusY * getScaledImageHeight() - getContentHeight() / 2);

        panX = panPosX;
        panY = panPosY;
        markMatrixStale();
    }

    /**
     * Loads the pending image on a background thread.
     */
    private void loadImage() {
        // At most one request is in flight. A loaded image is kept unless setCell has set
        // needsReload.
        if (loadRequest != null || (image != null && !needsReload)) {
            // Wait for the preceding input request to finish.
            return;
        }

        MediaItem mediaItem = (cell != null) ? cell.mediaItem : null;

        // Cleared before any early return, so a change triggers one reload and not one on every
        // draw.
        needsReload = false;

        if (mediaItem != null) {
            int width = getContentWidth();
            int height = getContentHeight();

            // The cached lookup is capped at 512 pixels a side and is used only while nothing is
            // shown yet.
            if (image == null) {
                // Try getting a fast image. The quality isn't all that important in here, it's
                // more important to get at least something to avoid the flickering when a new
                // image is loaded. If this cached fetch fails, a new fetch is made anyways.
                DecodedImage cachedImage = ImageManager.getInstance().getCached(mediaItem.getArtworkUrl(),
                        Math.min(width, 512), Math.min(height, 512), 3);

                if (cachedImage != null) {
                    setImage(mediaItem.getArtworkUrl(), cachedImage);
                }
            }

            // loadFailed is reset only in setCell, so a failed cell keeps what it has until a cell
            // is set again.
            if (loadFailed) {
                // The previous load failed, don't try again.
                return;
            }

            // Example: a 600x300 viewport fetches a full rendition, while 400x400 loads the
            // artwork preview.
            if (Math.max(width, height) > 512) {
                // Use a full resolution image to make the collage look crisp.
                fetchItemImage(mediaItem, width, height);
            } else {
                // Otherwise, fetch a small resolution image.
                loadPreviewImage(mediaItem, width, height);
            }
        }
    }

    /**
     * Fetches a high-resolution rendition of the item.
     *
     * @param mediaItem The item to fetch the image for.
     * @param width The viewport width in pixels.
     * @param height The viewport height in pixels.
     */
    private void fetchItemImage(@NonNull final MediaItem mediaItem, final int width, final int height) {
        try {
            mediaItem.fetchPhotoRendition(-1, width, height, new MediaItem.ItemCallback() {
                @Override
                public void onResult(MediaItem item, final MediaItem.ItemResult itemResult, Exception exception) {
                    // post moves the result onto the UI thread, where all fields of this view are
                    // touched.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (exception == null) {
                                URL url = itemResult.getUrl();

                                ImageOptions options = new ImageOptions();
                                options.setQuality(4);
                                options.setRetryCount(1);
                                options.setSampleSize(0);
                                options.setUseDisk(false);
                                options.setUseMemory(true);

                                // Marks this load as the full one, so a failure in onResult
                                // retries with the preview instead of giving up.
                                useFallbackLoad = true;
                                loadRequest = ImageManager.getInstance().enqueue(url, width, height, 2, options, PhotoCollageCellView.this);
                            } else {
                                // try to fetch something else.
                                loadPreviewImage(mediaItem, width, height);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // try to fetch something else.
            loadPreviewImage(mediaItem, width, height);
        }
    }

    /**
     * Loads a preview image of a media item.
     *
     * @param mediaItem The item to fetch the image for.
     * @param width The viewport width in pixels.
     * @param height The viewport height in pixels.
     */
    private void loadPreviewImage(MediaItem mediaItem, int width, int height) {
        ImageOptions options = new ImageOptions();
        options.setQuality(5);
        options.setRetryCount(0);
        options.setSampleSize(1);
        options.setUseDisk(false);
        options.setUseMemory(true);

        // The preview is the last attempt; onResult gives up if it fails.
        useFallbackLoad = false;
        loadRequest = ImageManager.getInstance().enqueue(mediaItem.getArtworkUrl(), width, height, 2, options, PhotoCollageCellView.this);
    }

    @Override
    public void onResult(final ImageRequest request, final DecodedImage image, final Throwable exception) {
        post(new Runnable() {
            @Override
            public void run() {
                // Cleared on the UI thread so loadImage may issue the next request.
                loadRequest = null;
                loadFailed = (exception != null);

                if (request.isDone()) {
                    setImage(request.getUrl(), image);
                    invalidate();
                } else if (exception != null) {
                    // If the image failed to load, attempt to load a preview version
                    // instead that should be less memory-intensive.
                    if (useFallbackLoad) {
                        // Needs the cell to still be set; the preview is sized to the current
                        // viewport.
                        if (cell != null) {
                            loadPreviewImage(cell.mediaItem, getContentWidth(), getContentHeight());
                        }
                    } else {
                        // Give up, don't load the image.
                        setImage(request.getUrl(), null);
                        invalidate();
                    }
                }
            }
        });
    }

    /**
     * Assigns a new image to be rendered by the view.
     *
     * @param imageUrl URL of the image.
     * @param image The image to render.
     */
    private void setImage(URL imageUrl, DecodedImage image) {
        this.image = image;
        this.imageUrl = imageUrl;
        // A new image changes the base fit and fitZoom, so both caches go stale before the cell's
        // zoom and focus are reapplied.
        markDimensionsStale();
        markMatrixStale();
        applyCellTransform();
    }

    /**
     * Returns the view width, excluding padding.
     *
     * @return The content width.
     */
    private int getContentWidth() {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    /**
     * Returns the view height, excluding padding.
     *
     * @return The content height.
     */
    private int getContentHeight() {
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    /**
     * Returns an effective image width in view's coordinates taking zoom into account.
     *
     * @return The effective image width.
     */
    private float getScaledImageWidth() {
        ensureDimensions();
        return imageWidth * zoomFactor;
    }

    /**
     * Returns an effective image height in view's coordinates, taking zoom into account.
     *
     * @return The effective image height.
     */
    private float getScaledImageHeight() {
        ensureDimensions();
        return imageHeight * zoomFactor;
    }

    /**
     * Returns the scaled X coordinate that is at the center of the given pan position and zoom.
     *
     * @param panPos The pan position to calculate the focus X coordinate for.
     * @param zoom The zoom factor to calculate the focus X coordinate for.
     * @return The scaled X coordinate that is at the center of the given pan position and zoom.
     */
    private float toImageFractionX(float panPos, float zoom) {
        ensureDimensions();

        // Calculate a fraction of the horizontal focus position with the given pan position.
        float width = imageWidth * zoom;
        // With no image the width is 0, and 0 is returned instead of dividing by zero.
        if (width > 0) {
            // Fraction of the scaled image width at the viewport center. Example: pan 500, content
            // width 1000 and scaled width 2000 give (500 + 500) / 2000 = 0.75. The half width uses
            // integer division.
            return (panPos + getContentWidth() / 2) / width;
        }

        return 0;
    }

    /**
     * Returns the scaled Y coordinate that is at the center of the given pan position and zoom.
     *
     * @param panPos The pan position to calculate the focus Y coordinate for.
     * @param zoom The zoom factor to calculate the focus Y coordinate for.
     * @return The scaled Y coordinate that is at the center of the given pan position and zoom.
     */
    private float toImageFractionY(float panPos, float zoom) {
        ensureDimensions();

        // Calculate a fraction of the vertical focus position with the given pan position.
        float height = imageHeight * zoom;
        if (height > 0) {
            return (panPos + getContentHeight() / 2) / height;
        }

        return 0;
    }

    /**
     * Marks the image dimensions stale.
     */
    private void markDimensionsStale() {
        dimensionsValid = false;
    }

    /**
     * Ensures the image dimensions are recalculated, if needed.
     */
    private void ensureDimensions() {
        if (!dimensionsValid) {
            // Without an image both sizes stay 0, which the fraction and clamp helpers treat as an
            // empty image.
            imageWidth = 0;
            imageHeight = 0;

            if (image != null) {
                int contentWidth = getContentWidth();
                int contentHeight = getContentHeight();

                // Create a transform matrix to position the image in the component.
                baseMatrix = image.createTransformMatrix(contentWidth, contentHeight, 2);

                // Apply to the image and extract the RectF that will represent
                // the transformed image. The dimensions of this rectangle are
                // the dimensions of the scaled image.
                RectF imageRect = new RectF(0, 0, image.getWidth(), image.getHeight());
                baseMatrix.mapRect(imageRect);
                imageWidth = imageRect.width();
                imageHeight = imageRect.height();

                // Auto-fit the content width & height, given the actual image dimensions.
                fitZoom = Math.max(contentWidth / imageWidth, contentHeight / imageHeight);
            }

            dimensionsValid = true;
        }
    }

    /**
     * Marks the image matrix stale.
     */
    private void markMatrixStale() {
        matrixValid = false;
    }

    /**
     * Ensures the image matrix is recalculated, if needed.
     */
    private void ensureMatrix() {
        if (!matrixValid) {
            ensureDimensions();

            imageMatrix.reset();
            placeholderMatrix.reset();

            if (image != null) {
                int contentWidth = getContentWidth();
                int contentHeight = getContentHeight();

                // A copy, so the zoom and translation below never accumulate in baseMatrix, which
                // applySmartCrop also maps through.
                imageMatrix = new Matrix(baseMatrix);
                imageMatrix.postScale(zoomFactor, zoomFactor);

                float elementWidth = imageWidth * zoomFactor;
                float elementHeight = imageHeight * zoomFactor;

                float translateX;
                float translateY;

                // An image no wider than the viewport is centered and the pan is ignored on that
                // axis. Otherwise the pan becomes a negative offset.
                if (elementWidth <= contentWidth) {
                    translateX = (contentWidth - elementWidth) / 2;
                } else {
                    translateX = -panX;
                }

                if (elementHeight <= contentHeight) {
                    translateY = (contentHeight - elementHeight) / 2;
                } else {
                    translateY = -panY;
                }

                imageMatrix.postTranslate(translateX, translateY);

                // Smart crop starts only here, once an image exists and the matrix is rebuilt.
                // scheduleSmartCrop marks the matrix stale so the next draw reaches this point.
                if (smartCropPending) {
                    startSmartCrop(contentWidth, contentHeight);
                }
            } else if (placeholderImage != null) {
                int contentWidth = getContentWidth();
                int contentHeight = getContentHeight();
                int placeholderWidth = placeholderImage.getWidth();
                int placeholderHeight = placeholderImage.getHeight();

                // Integer division happens before conversion to float, so an odd difference loses
                // half a pixel.
                float translateX = (contentWidth - placeholderWidth) / 2;
                float translateY = (contentHeight - placeholderHeight) / 2;

                placeholderMatrix.postTranslate(translateX, translateY);
            }

            matrixValid = true;
        }
    }

    /**
     * Starts a smart crop task using known image bounds.
     *
     * @param contentWidth The width of a viewport the the smart crop is calculated for.
     * @param contentHeight The height of a viewport the smart crop is calculated for.
     */
    @SuppressLint("StaticFieldLeak")
    private void startSmartCrop(float contentWidth, float contentHeight) {
        // Cleared first so a rebuild while the task runs does not start a second one.
        smartCropPending = false;
        smartCropActive = true;

        final float aspect = contentWidth / contentHeight;

        if (smartCropListener != null) {
            smartCropListener.onSmartCropStarted();
        }

        smartCropTask = new AsyncTask<Void, Void, Rect>() {
            @Override
            protected Rect doInBackground(Void... params) {
                try {
                    PhotoUtils photoUtils = new PhotoUtils(image.getBitmap());
                    Rect bounds = photoUtils.smartCrop(aspect, true);
                    // A cancelled task yields null, and a null result leaves the pan and zoom
                    // unchanged.
                    return isCancelled() ? null : bounds;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Rect bounds) {
                applySmartCrop(bounds);
            }

            @Override
            protected void onCancelled(Rect bounds) {
                applySmartCrop(null);
            }

            /**
             * Applies smart crop bounds to the image.
             *
             * @param bounds The crop bounds to transform the image with.
             */
            protected void applySmartCrop(Rect bounds) {
                if (bounds == null) {
                    PhotoCollageCellView.this.applySmartCrop(null);
                    return;
                }

                // Qualified call to the view's method of the same name, not this task method.
                PhotoCollageCellView.this.applySmartCrop(bounds);

                // Zoom to fit, it looks nicer.
                zoomToFit(false);
            }
        };
        smartCropTask.execute();
    }

    /**
     * Applies smart crop bounds to the image.
     *
     * @param bounds The crop bounds to transform the image with.
     */
    private void applySmartCrop(Rect bounds) {
        // The task has finished by now; this drops the reference to it.
        cancelSmartCrop();

        if (bounds != null) {
            // "Scroll" to the found position, assume initial pan position and zoom factor.
            smartCropRect = new RectF(bounds);
            // panTo clears smartCropActive, so a pan made while the task ran wins over the result.
            // The bounds are in bitmap pixels; baseMatrix maps them into view coordinates before
            // panning.
            if (baseMatrix != null && smartCropActive) {
                baseMatrix.mapRect(smartCropRect);
                panTo(smartCropRect.left, smartCropRect.top);
            }
        }

        if (smartCropListener != null) {
            smartCropListener.onSmartCropFinished();
        }
    }

    /**
     * Returns a parameter that can be passed to the image matrix as pan X to move the matrix within the given viewport width.
     *
     * @param x The requested pan X.
     * @return The actual allowed pan X that won't cause the image being scrolled out of bounds.
     */
    private float clampPanX(float x) {
        if (x < 0) {
            x = 0;
        }

        int contentWidth = getContentWidth();
        float imageWidth = getScaledImageWidth();
        // The upper bound is applied after the lower one. When the scaled image is narrower than
        // the viewport the result is negative, and ensureMatrix then centers the image and ignores
        // the pan. Example: content 1000, image 2000, x 1500 becomes 1000.
        if (x + contentWidth > imageWidth) {
            x = imageWidth - contentWidth;
        }

        return x;
    }

    /**
     * Returns a parameter that can be passed to the image matrix as pan Y to move the matrix within the given viewport height.
     *
     * @param y The requested pan Y.
     * @return The actual allowed pan Y that won't cause the image being scrolled out of bounds.
     */
    private float clampPanY(float y) {
        if (y < 0) {
            y = 0;
        }

        int contentHeight = getContentHeight();
        float imageHeight = getScaledImageHeight();
        // Same bounds as clampPanX, vertically.
        if (y + contentHeight > imageHeight) {
            y = imageHeight - contentHeight;
        }

        return y;
    }

    /**
     * Called when the view size changes to update the mask bitmap.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        roundedMask = null;

        // Handle changes in constraints.
        float oscaleX = 0;
        float oscaleY = 0;
        boolean doPan = false;
        // Without valid dimensions there is no old size to measure against, so the pan is not
        // carried over.
        if (image != null && dimensionsValid) {
            // The image fraction at the old viewport center is taken before the dimensions go
            // stale, so it uses the old size. After the resize the same fraction is centered
            // again. Example: old width 400, pan 100 and scaled width 1000 give 0.3. At new width
            // 600 and scaled width 1500 the pan becomes 450 - 300 = 150.
            oscaleX = (oldw/2 + panX) / getScaledImageWidth();
            oscaleY = (oldh/2 + panY) / getScaledImageHeight();
            doPan = true;
        }

        markDimensionsStale();
        markMatrixStale();

        super.onSizeChanged(w, h, oldw, oldh);

        if (doPan) {
            ensureMatrix();
            panTo(oscaleX * getScaledImageWidth() - w/2, oscaleY * getScaledImageHeight() - h/2);
        }
    }

    /**
     * Renders the view.
     *
     * @param canvas The canvas to render the collage view with.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int right = Math.max(getWidth() - paddingRight, paddingLeft);
        int bottom = Math.max(getHeight() - paddingBottom, paddingTop);
        int width = right - paddingLeft;
        int height = bottom - paddingTop;
        // A zero-size viewport skips both loading and drawing.
        if (width == 0 || height == 0) {
            // Nothing to draw.
            return;
        }

        // Load image, if needed.
        loadImage();

        // Ensure image matrices are up-to-date.
        ensureMatrix();

        // Initialize a bitmap for rounded corners case.
        if (roundedMask == null && cornerRadius > 0) {
            // The mask matches the content size and is rebuilt after a size or radius change.
            roundedMask = CollageRenderUtils.createRoundedBitmap(width, height, cornerRadius);
        }

        Bitmap image = getBitmapForDrawing();
        if (image != null) {
            // Draw the image.
            canvas.drawBitmap(image, imageMatrix, bitmapPaint);

            // Scratch out a portion of the image if render using rounded corners instead of square.
            if (roundedMask != null) {
                canvas.drawBitmap(roundedMask, maskMatrix, maskPaint);
            }

            if (drawMode == DrawMode.DROP_TARGET) {
                // Draw a dashed outline on top of the rendered image when it
                // is a drop target.
                RectF rect = new RectF(paddingLeft, paddingTop, right, bottom);
                // Inset by half the stroke so the dashed line stays inside the cell.
                float inset = borderPaint.getStrokeWidth() / 2;
                rect.inset(inset, inset);

                // borderPaint serves for both fill and stroke, so its style and color are set
                // before each use.
                borderPaint.setStyle(Paint.Style.FILL);
                borderPaint.setColor(dropTargetFillColor);

                if (roundedMask != null) {
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
                } else {
                    canvas.drawRect(rect, borderPaint);
                }

                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(dropTargetStrokeColor);

                if (roundedMask != null) {
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
                } else {
                    canvas.drawRect(rect, borderPaint);
                }
            }
        } else {
            // Fill the cell background.
            RectF rect = new RectF(paddingLeft, paddingTop, right, bottom);
            if (roundedMask != null) {
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, placeholderPaint);
            } else {
                canvas.drawRect(rect, placeholderPaint);
            }

            // Draw a placeholder image.
            if (placeholderImage != null) {
                canvas.drawBitmap(placeholderImage.getBitmap(), placeholderMatrix, bitmapPaint);
            }
        }
    }

    /**
     * Returns a bitmap that represents the image that's ready to draw,
     * or null if there isn't one.
     *
     * @return Bitmap to draw.
     */
    @Nullable
    protected Bitmap getBitmapForDrawing() {
        // EMPTY mode shows the placeholder even when an image is loaded.
        if (drawMode == DrawMode.EMPTY || image == null) {
            return null;
        } else {
            Bitmap image = this.image.getBitmap();
            // A recycled bitmap can't be drawn, so it counts as no image.
            return (image == null || image.isRecycled()) ? null : image;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending loads, animations and crop tasks are cancelled so their callbacks don't reach a
        // detached view.
        cancelImageLoad();
        cancelZoomAnimation();
        cancelSmartCrop();

        super.onDetachedFromWindow();
    }

    /**
     * Cancels a pending smart crop task.
     */
    private void cancelSmartCrop() {
        if (smartCropTask != null) {
            smartCropTask.cancel(true);
            smartCropTask = null;
        }
    }

    /**
     * Cancels a zoom animation.
     */
    private void cancelZoomAnimation() {
        if (zoomAnimator != null) {
            ValueAnimator animator = zoomAnimator;
            zoomAnimator = null;
            animator.cancel();
            animator.removeListener(this);
            animator.removeUpdateListener(this);
        }
    }

    /**
     * Perform cell zoom animation to the given zoom value.
     *
     * @param value The zoom value to zoom the cell to.
     * @param anchorX The x-coordinate of the zoom anchor point.
     * @param anchorY The y-coordinate of the zoom anchor point.
     */
    private void animateZoom(float value, float anchorX, float anchorY) {
        // A running animation is stopped first, so only one animation drives zoomFactor.
        cancelZoomAnimation();

        // Store anchor coordinate.
        zoomAnchorX = anchorX;
        zoomAnchorY = anchorY;

        // Initialize an animator.
        zoomAnimator = ValueAnimator.ofFloat(zoomFactor, value);
        zoomAnimator.setDuration(200L);
        zoomAnimator.addUpdateListener(this);
        zoomAnimator.addListener(this);
        zoomAnimator.start();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Releases the finished animator and its listeners.
        cancelZoomAnimation();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame scales relative to the previous frame's zoom, with the same anchor math as
        // zoomAround. The steps therefore compose: 1 to 1.5, then 1.5 to 2, equals one step from 1
        // to 2.
        float value = (Float) animation.getAnimatedValue();
        float deltaZoom = value / zoomFactor;
        float sAnchorX = zoomAnchorX + panX;
        float sAnchorY = zoomAnchorY + panY;

        // zoomFactor is updated before clamping because clampPanX and clampPanY read the scaled
        // image size from it.
        zoomFactor = value;
        panX = clampPanX(panX + (sAnchorX * deltaZoom - sAnchorX));
        panY = clampPanY(panY + (sAnchorY * deltaZoom - sAnchorY));

        // Update matrix and redraw.
        markMatrixStale();
        invalidate();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Sets a new smart crop event listener.
     *
     * @param listener The new listener to receive smart crop events.
     */
    public void setSmartCropListener(SmartCropListener listener) {
        smartCropListener = listener;
    }
}

package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.OperationCanceledException;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageCallback;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.Logger;
import com.altarel.util.URL;

/**
 * Loads all images associated with each cell and combines them into a collage
 * bitmap.
 */
public final class PhotoCollageRenderer
{
    /**
     * The progress listener interface.
     */
    public interface ProgressListener
    {
        /**
         * Called after each step of the rendering process.
         *
         * @param renderer The renderer that sent the notification.
         * @param progress The progress, represented as a number between 0 and 1.
         */
        void onProgress(PhotoCollageRenderer renderer, float progress);
    }

    /**
     * The render callback interface.
     */
    public interface RenderCallback
    {
        /**
         * Called when the rendering process completes.
         *
         * @param renderer The renderer that rendered the collage.
         * @param bitmap   The bitmap.
         * @param error    The error, if an error occurred.
         */
        void onRenderComplete(PhotoCollageRenderer renderer, Bitmap bitmap, Throwable error);
    }

    /**
     * All possible states for a cell.
     */
    private static enum CellState
    {
        /**
         * IDLE means still waiting for an image. RENDERED and FAILED both count as done for
         * progress and completion.
         */
        IDLE, RENDERED, FAILED
    }

    /**
     * Measured once and used to centre the placeholder inside cells.
     */
    private final int placeholderWidth;
    private final int placeholderHeight;
    private final int placeholderColor;
    private Context context;
    private PhotoCollage collage;
    private PhotoCollageLayout grid;
    /**
     * Output height in pixels, which is also the number of pixels per logical unit.
     */
    private int size;
    private boolean preview;
    private float scale;
    private RectF cellBounds;
    private ImageRequest[] requests;
    private DecodedImage placeholder;
    private Bitmap outputBitmap;
    private Canvas outputCanvas;
    private Paint backgroundPaint;
    private Paint maskPaint;
    private Paint imagePaint;
    private Matrix drawMatrix;
    /**
     * Guards cancelled, and the request release done in cancel.
     */
    private Object lock = new Object();
    private boolean cancelled;
    private boolean started;
    private boolean finished;
    /**
     * Only the first cell error is kept and passed to the callback.
     */
    private Throwable error;
    private Handler mainHandler;
    private ProgressListener progressListener;
    private RenderCallback callback;
    /**
     * One entry per grid cell. Rendering is complete once no entry is IDLE.
     */
    private CellState[] cellStates;

    /**
     * Initializes the instance.
     *
     * @param context The execution context.
     * @param collage The collage to render.
     * @param size    The height of the rendered collage, in pixels.
     * @param preview If {@code true} the collage must render as a preview image.
     */
    public PhotoCollageRenderer(@NonNull Context context, @NonNull PhotoCollage collage, int size,
            boolean preview)
    {
        this.context = context;
        this.collage = collage;
        this.grid = new PhotoCollageLayout(collage.getLayout());
        this.preview = preview;
        this.size = size;
        // Empty until start, so a cancel before start releases nothing.
        this.requests = new ImageRequest[0];

        // load placeholder
        Resources res = context.getResources();
        placeholderColor = ResourcesCompat.getColor(res, R.color.grey_999, context.getTheme());
        placeholder = new DecodedImage(BitmapFactory.decodeResource(res, R.drawable.collage_placeholder));
        placeholderWidth = placeholder.getWidth();
        placeholderHeight = placeholder.getHeight();
    }

    /**
     * Returns {@code true} if the rendering process has been canceled.
     *
     * @return Whether the rendering process has been canceled.
     */
    public boolean isCancelled()
    {
        synchronized (lock) {
            return cancelled;
        }
    }

    /**
     * Cancels rendering of the collage.
     */
    public void cancel()
    {
        synchronized (lock) {
            cancelled = true;
            // Outstanding image requests are cancelled. Any result that still arrives leads to
            // finish, which reports OperationCanceledException with no bitmap.
            releaseRequests();
        }
    }

    /**
     * Starts the rendering process.
     *
     * @param progressListener A progress listener that will be called after each asset
     *                         in the collage has been loaded.
     * @param callback         The render callback.
     */
    public void start(@NonNull ProgressListener progressListener, @NonNull RenderCallback callback)
    {
        // Only one pass at a time. finish clears started, so the renderer can start again after
        // completing.
        if (started) {
            throw new IllegalStateException();
        }
        started = true;
        this.progressListener = progressListener;
        this.callback = callback;
        this.finished = false;

        // mark all cells as idle
        cellStates = new CellState[grid.getCellCount()];
        for (int i = 0; i < cellStates.length; i += 1) {
            cellStates[i] = CellState.IDLE;
        }

        // pixels per logical unit
        scale = size;
        requests = new ImageRequest[cellStates.length];
        // Bound to the calling thread's looper. Every image result is posted back here, so start
        // needs a looper thread and all cell drawing stays on it.
        mainHandler = new Handler();

        // if it has been canceled abort the rendering process
        if (isCancelled()) {
            // Cancellation before start is reported through finish with
            // OperationCanceledException.
            finish();
            return;
        }

        // create output bitmap for collage
        float logicalWidth = grid.getRatio();
        // Width is the ratio times the height, truncated. Ratio 1.5 and size 1000 give 1500 x
        // 1000.
        outputBitmap = Bitmap.createBitmap((int)(logicalWidth * size), size,
                Bitmap.Config.ARGB_8888);
        outputCanvas = new Canvas(outputBitmap);

        // create bitmap paints
        imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        maskPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps only the layer pixels under the mask's opaque area, which rounds the cell
        // corners.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        drawMatrix = new Matrix();
        cellBounds = new RectF();
        backgroundPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(placeholderColor);

        // draw background
        drawBackground();

        // load each cell
        boolean requests = false;
        for (int i = 0; i < cellStates.length; i += 1) {
            // process cell
            PhotoCollageCell cell = grid.getCell(i);
            MediaItem mediaItem = cell.mediaItem;
            if (mediaItem != null) {
                // load image for each non-empty cell
                renderCell(i, cell);
                requests = true;
            } else {
                // mark as rendered, since empty cells do not require
                // follow-up processing and issue corresponding progress
                // notification
                cellStates[i] = CellState.RENDERED;
                // Empty cells count as done immediately and report progress like loaded ones.
                reportProgress();
            }
        }
        if (!requests) {
            // With no image loads nothing else would call finish. An all-empty collage therefore
            // completes synchronously inside start.
            finish();
        }
    }

    /**
     * Draws the background of the collage.
     */
    private void drawBackground()
    {
        switch (grid.getBorder().getType()) {
            case COLOR: {
                Paint paint = new Paint(Paint.DITHER_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(grid.getBorder().getColor());
                outputCanvas.drawRect(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(),
                        paint);
                break;
            }

            case TEXTURE: {
                Paint paint = CollageRenderUtils.createTexturePaint(
                        grid.getBorder().getTexture(), context.getResources());
                outputCanvas.drawRect(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(),
                        paint);
                break;
            }

            // Other border types leave the new bitmap transparent behind the cells.
            default:
                break;
        }
    }

    /**
     * Draws the overlays that compose the collage.
     */
    private void drawOverlays()
    {
        // Drawn after the cells so overlays sit on top. Each renderer is sized to the whole output
        // bitmap.
        for (PhotoCollageOverlay overlay : collage.getDecor().getOverlays()) {
            OverlayRenderer renderer = StickerOverlayRenderer.create(context, overlay);
            if (renderer != null) {
                renderer.setViewSize(outputBitmap.getWidth(), outputBitmap.getHeight());
                outputCanvas.save();
                outputCanvas.concat(renderer.getMatrix());
                renderer.draw(outputCanvas);
                outputCanvas.restore();
            }
        }
    }

    /**
     * Renders the cell contents.
     *
     * @param index The index of the cell to render.
     * @param cell  The target cell.
     */
    private void renderCell(int index, PhotoCollageCell cell)
    {
        MediaItem mediaItem = cell.mediaItem;

        // determine texture size
        RectF cellBounds = new RectF();
        grid.computeCellRect(index, cellBounds);
        CollageRenderUtils.scaleAndRoundRect(cellBounds, scale);
        // Pixel size after scaling and rounding, truncated to whole pixels.
        int width = (int)cellBounds.width();
        int height = (int)cellBounds.height();

        // choose the code path to load the texture
        if (preview) {
            // large cells request a rendition, smaller ones use the
            // artwork image
            if (Math.max(width, height) > 1126) {
                // In preview, the larger side decides: above 1126 px a rendition is fetched,
                // otherwise the artwork URL is used, which can come from the memory cache.
                loadMediaItem(index, mediaItem, width, height);
            } else {
                loadMediaItemFallback(index, mediaItem, width, height);
            }
        } else {
            // use the exact size we need to display the image
            loadMediaItem(index, mediaItem, width, height);
        }
    }

    /**
     * Called when the rendering process completes.
     */
    private void finish()
    {
        // draw all overlays on top
        if (!isCancelled()) {
            drawOverlays();
        }

        // notify the observer when all cells are in the rendered state
        if (callback != null && !finished) {
            // finished limits the callback to one call per pass, although both cancellation and
            // the last cell can reach finish.
            try {
                Bitmap bitmap = null;
                Throwable error = null;
                if (isCancelled()) {
                    // On cancellation the bitmap is dropped and OperationCanceledException is
                    // reported, regardless of any recorded cell error.
                    outputBitmap = null;
                    this.error = null;
                    error = new OperationCanceledException();
                } else {
                    bitmap = outputBitmap;
                    error = this.error;
                }
                finished = true;
                callback.onRenderComplete(this, bitmap, error);
            } catch (Exception ignored) {
                // A throwing callback is logged and swallowed, so started is still reset.
                Logger.logDebug("RP-Application", "ignored exception: " + ignored);
            }
        }

        // reset state to allow starting the task over
        started = false;
    }

    /**
     * Called after a cell has rendered the associated textures.
     */
    private void reportProgress()
    {
        if (progressListener != null) {
            try {
                // determine current progress and report to listener
                float progress = 0f;
                for (CellState cellState : cellStates) {
                    if (cellState != CellState.IDLE) {
                        progress += 1;
                    }
                }
                // Example: 3 of 4 cells not IDLE gives 0.75. Failed cells count as progress.
                progress /= cellStates.length;
                progress = Math.max(Math.min(progress, 1f), 0f);
                progressListener.onProgress(this, progress);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Releases all pending requests.
     */
    private void releaseRequests()
    {
        // Entries are nulled once their result is posted back, so requests that already answered
        // are skipped.
        for (int i = 0; i < this.requests.length; i += 1) {
            if (requests[i] != null) {
                ImageManager.getInstance().cancel(requests[i]);
            }
        }
    }

    /**
     * Loads the media item bitmap from a media item so it occupies the specified
     * width and height.
     *
     * @param cellIndex The target cell index.
     * @param mediaItem The target media item to load.
     * @param width     The allocated cell width.
     * @param height    The allocated cell height.
     */
    private void loadMediaItem(final int cellIndex, @NonNull final MediaItem mediaItem,
            final int width, final int height)
    {
        // send a rendition request for the media item
        try {
            mediaItem.fetchPhotoRendition(-1, width, height, new MediaItem.ItemCallback() {
                @Override
                public void onResult(final MediaItem item, final MediaItem.ItemResult result,
                        final Exception error)
                {
                    // Posted to mainHandler so state and drawing change only on the thread that
                    // called start.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // A cancelled render stops here without starting the URL load.
                            if (isCancelled()) {
                                finish();
                                return;
                            }

                            // test for error
                            if (error == null) {
                                // get image url
                                URL url = result.getUrl();

                                // set rendition options
                                ImageOptions options = new ImageOptions();
                                // Rendition options: memory cache only, one retry, and sample size
                                // 0, whereas the fallback uses 1.
                                options.setQuality(4);
                                options.setRetryCount(1);
                                options.setSampleSize(0);
                                options.setUseDisk(false);
                                options.setUseMemory(true);

                                // load media item as URL
                                loadUrl(cellIndex, url, width, height, options);
                            } else {
                                // request to render media item failed,
                                // use fallback method to render
                                loadMediaItemFallback(cellIndex, mediaItem, width, height);
                            }
                        }
                    });
                }
            });
        } catch (Exception ignored) {
            // If the fetch throws synchronously the artwork path is used instead, so the cell is
            // still loaded.
            loadMediaItemFallback(cellIndex, mediaItem, width, height);
        }
    }

    /**
     * Loads the media item bitmap from a media item so it occupies the specified
     * width and height. This method uses the artwork URL.
     *
     * @param cellIndex The target cell index.
     * @param mediaItem The target media item to load.
     * @param width     The allocated cell width.
     * @param height    The allocated cell height.
     */
    private void loadMediaItemFallback(int cellIndex, @NonNull MediaItem mediaItem,
            int width, int height)
    {
        final int MEMORY_CACHE = 3;

        // test whether we can use the cache
        if (preview) {
            // Preview renders try the memory cache first. A hit draws the cell synchronously, even
            // inside start's loop.
            DecodedImage bitmap = ImageManager.getInstance().getCached(mediaItem.getArtworkUrl(),
                    width, height, MEMORY_CACHE);
            if (bitmap != null) {
                onCellLoaded(cellIndex, bitmap, null);
                return;
            }
        }

        // set rendition options
        ImageOptions options = new ImageOptions();
        // Preview uses quality 5 without retries. Final renders use quality 4 with one retry.
        options.setQuality(preview ? 5 : 4);
        options.setRetryCount(preview ? 0 : 1);
        options.setSampleSize(1);
        options.setUseDisk(false);
        options.setUseMemory(true);

        // load the artwork as a fallback
        loadUrl(cellIndex, mediaItem.getArtworkUrl(), width, height, options);
    }

    /**
     * Loads the asset into the cell identified by {@code index} using the
     * specified asset URL and requested width and height.
     *
     * @param cellIndex The target cell index.
     * @param url       The asset URL.
     * @param width     The requested width, in pixels.
     * @param height    The requested height, in pixels.
     * @param options   The asset rendition options.
     */
    private void loadUrl(final int cellIndex, URL url, int width, int height,
            ImageOptions options)
    {
        // load image
        requests[cellIndex] = ImageManager.getInstance().enqueue(url,
                width, height, 2,
                options, new ImageCallback() {
                    @Override
                    public void onResult(ImageRequest request, final DecodedImage image,
                            final Throwable error)
                    {
                        // The slot is cleared before onCellLoaded so releaseRequests no longer
                        // cancels a request that has already answered.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // release image request
                                requests[cellIndex] = null;
                                onCellLoaded(cellIndex, image, error);
                            }
                        });
                    }
                });
    }

    /**
     * Called by a render request when the target cell texture finishes loading.
     *
     * @param cellIndex The cell that rendered.
     * @param image     The decoded image or {@code null}.
     * @param error     The error or {@code null}.
     */
    private void onCellLoaded(final int cellIndex, DecodedImage image, Throwable error)
    {
        // record error, do not overwrite previous errors though
        if (error != null && this.error == null) {
            // Later errors are ignored so the first cause is reported.
            this.error = error;
        }

        // draw cell or placeholder
        if (image != null) {
            drawCell(cellIndex, image);
        } else {
            // A missing image draws the placeholder, so failed cells still show something.
            drawPlaceholder(cellIndex);
        }

        // mark cell as rendered
        cellStates[cellIndex] = error != null ?
                CellState.FAILED : CellState.RENDERED;

        // report progress to renderer's listener
        reportProgress();

        // test for completion
        boolean complete = true;
        for (CellState state : cellStates) {
            if (state == CellState.IDLE) {
                complete = false;
                break;
            }
        }

        // if everything has rendered, setup the bitmap and notify the
        // listener
        if (complete || isCancelled()) {
            // Runs on completion, or on any result that arrives after cancel.
            finish();
        }
    }

    /**
     * Draws colored placeholder in cell with given index.
     *
     * @param cellIndex The target cell.
     */
    private void drawPlaceholder(int cellIndex)
    {
        if (placeholder == null) {
            return;
        }

        // adjust for scale
        float cellSpacing = CollageRenderUtils.ceilScale(grid.getSpacing(), scale);

        // compute the logical cell bounds in pixels
        grid.computeCellRect(cellIndex, cellBounds);
        CollageRenderUtils.scaleAndRoundRect(cellBounds, scale);
        // A cell that rounds to zero width or height is skipped.
        int innerWidth = (int)cellBounds.width();
        int innerHeight = (int)cellBounds.height();

        // if the cell has not enough visible bounds skip the current cell
        if (innerWidth == 0 || innerHeight == 0) {
            return;
        }

        // center the placeholder image inside the cell
        Matrix matrix = new Matrix();
        // Integer division centres the image: a 300 x 200 cell and a 100 x 100 placeholder give
        // offset (100, 50). Larger images are cut off by the clip.
        matrix.postTranslate((innerWidth - placeholderWidth) / 2,
                (innerHeight - placeholderHeight) / 2);

        // clip drawing to cell bounds and offset origin to top left
        RectF thumbnailBounds = new RectF(0, 0, cellBounds.width(),
                cellBounds.height());

        outputCanvas.save();
        // Clip first, then translate, so later drawing uses cell-local coordinates starting at
        // 0,0.
        outputCanvas.clipRect(cellBounds);
        outputCanvas.translate(cellBounds.left, cellBounds.top);

        // create a new opaque drawing that will be clipped to create the
        // rounded placeholder
        boolean clipPlaceholder = cellSpacing > 0f;
        // With spacing, the cell is drawn into an offscreen layer so the DST_IN mask trims only
        // this cell, not pixels already in the output.
        if (clipPlaceholder) {
            outputCanvas.saveLayer(0, 0, innerWidth, innerHeight,
                    backgroundPaint, Canvas.ALL_SAVE_FLAG);
        }

        // draw placeholder image on top
        outputCanvas.drawRect(thumbnailBounds, backgroundPaint);
        outputCanvas.drawBitmap(placeholder.getBitmap(), matrix, backgroundPaint);

        // restore canvas
        if (clipPlaceholder) {
            // draw mask to add rounded rect shape
            outputCanvas.drawBitmap(CollageRenderUtils.createRoundedBitmap(
                    innerWidth, innerHeight, cellSpacing), drawMatrix, maskPaint);
            // Restoring the layer composites the masked cell. The outer restore then drops the
            // clip and the translate; the order matters.
            outputCanvas.restore();
        }
        outputCanvas.restore();
    }

    /**
     * Draws the specified cell inside the output bitmap.
     *
     * @param cellIndex The target cell.
     * @param image     The image to draw.
     */
    private void drawCell(int cellIndex, @NonNull DecodedImage image)
    {
        // compute the transform modifications to crop, center and
        // autosize the image inside the cell boundaries
        Matrix matrix = CollageRenderUtils.computeCollageMatrix(
                image, grid, cellIndex, scale);

        // adjust for scale
        float cellSpacing = CollageRenderUtils.ceilScale(grid.getSpacing(), scale);

        // compute the logical cell bounds in pixels
        grid.computeCellRect(cellIndex, cellBounds);
        CollageRenderUtils.scaleAndRoundRect(cellBounds, scale);
        int innerWidth = (int)cellBounds.width();
        int innerHeight = (int)cellBounds.height();

        // if the cell has not enough visible bounds skip the current cell
        if (innerWidth == 0 || innerHeight == 0) {
            return;
        }

        // draw into result bitmap, clip drawing inside cell bounds and
        // draw into result bitmap offsetting origin to top-left
        outputCanvas.save();
        outputCanvas.clipRect(cellBounds);
        outputCanvas.translate(cellBounds.left, cellBounds.top);
        // Same layer and mask scheme as the placeholder: rounded corners only when the scaled
        // spacing is positive.
        boolean clip = cellSpacing > 0f;
        if (clip) {
            outputCanvas.saveLayer(0, 0, innerWidth, innerHeight, imagePaint, Canvas.ALL_SAVE_FLAG);
        }

        // ready to draw image draw image into output bitmap
        outputCanvas.drawBitmap(image.getBitmap(), matrix, imagePaint);
        if (clip) {
            // draw mask to add rounded rect shape
            outputCanvas.drawBitmap(CollageRenderUtils.createRoundedBitmap(
                    innerWidth, innerHeight, cellSpacing), drawMatrix, maskPaint);
            // Layer first, then the clip and translate, in that order.
            outputCanvas.restore();
        }
        outputCanvas.restore();
    }
}

package com.altarel.IMP.stickeredphotoeditor;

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

import java.util.List;

/**
 * Renders a stickered photo, its base image and its overlays, into a bitmap.
 */

public final class StickeredPhotoRenderer {

    /**
     * The possible states of the thumbnail's cells.
     */
    private enum CellState {
        /**
         * This renderer has one cell; it leaves IDLE once its image or placeholder is drawn.
         */
        IDLE, RENDERED, FAILED
    }

    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

    /**
     * The completion listener.
     */

    public interface CompletionListener {

        /**
         * Called when the thumbnail is fully rendered.
         *
         * @param renderer The thumbnail renderer.
         * @param image    The rendered image, or {@code null} if the loading operation was cancelled.
         * @param e        The exception, if any, that occurred.
         */

        void onRendered( StickeredPhotoRenderer renderer, Bitmap image, Throwable e );
    }

    /**
     * The progress listener.
     */

    public interface ProgressListener {

        /**
         * Called to report the progress of the rendering operation.
         *
         * @param renderer The thumbnail renderer.
         * @param progress The progress percentage, in the range of [0,1].
         */

        void onProgress( StickeredPhotoRenderer renderer, float progress );
    }

    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

    /**
     * The application context object.
     */

    private Context context;

    /**
     * The thumbnail to render.
     */

    private StickeredPhoto photo;

    /**
     * The layout to apply.
     */

    private StickeredPhotoState photoState;

    /**
     * The rendered bitmap.
     */

    private Bitmap outputBitmap;

    /**
     * The canvas to use for rendering cells.
     */

    private Canvas outputCanvas;

    /**
     * The paint used for rendering the image.
     */

    private Paint overlayPaint;

    /**
     * The paint used for rendering the mask.
     */

    private Paint maskPaint;

    /**
     * The rect where we paint the bitmaps for each cell.
     */

    private RectF frameRect;

    /**
     * Flag indicating whether to use cached assets.
     */

    private boolean useCache;

    /**
     * The rendered thumbnail width.
     */

    private int width;

    /**
     * The rendered thumbnail height.
     */

    private int height;

    /**
     * Flag indicating whether a rendering operation is in progress.
     */

    private boolean rendering;

    /**
     * Flag indicating whether the rendering has finished.
     */

    private boolean finished;

    /**
     * Flag indicating whether the rendering was cancelled.
     */

    private boolean cancelled;

    /**
     * The object to use for synchronizing on.
     */

    private Object lock = new Object();

    /**
     * The state of the single cell this thumbnail is built from.
     */

    private CellState cellState;

    /**
     * The paint object to use for placeholders.
     */

    private Paint placeholderPaint;

    /**
     * The background color to use.
     */

    private int backgroundColor;

    /**
     * The progress listener.
     */

    private ProgressListener progressListener;

    /**
     * The completion listener.
     */

    private CompletionListener completionListener;

    /**
     * The placeholder image.
     */

    private DecodedImage placeholderImage;

    /**
     * The placeholder width.
     */

    private final int placeholderWidth;

    /**
     * The placeholder height.
     */

    private final int placeholderHeight;

    /**
     * The image request that's currently being processed.
     */

    private ImageRequest loadRequest;

    /**
     * The handler used to deliver the loading results.
     */

    private Handler handler;

    /**
     * If an error occurred while loading one of the images, it will be stored
     * in this field and used to pass to the completion listener.
     */

    private Throwable loadError;

    /**
     * Initializes a new instance using the specified parameters.
     *
     * @param context  The application's context.
     * @param photo    The thumbnail to render.
     * @param width    The rendered thumbnail width.
     * @param height   The rendered thumbnail height.
     * @param useCache {@code true} to use cached assets, {@code false} to force download.
     */

    public StickeredPhotoRenderer(
            @NonNull Context context,
            @NonNull StickeredPhoto photo,
            int width, int height,
            boolean useCache
    ) {
        this.context = context;
        this.photo = photo;
        this.photoState = new StickeredPhotoState( photo.getState() );
        this.useCache = useCache;
        this.width = width;
        this.height = height;

        Resources res = context.getResources();
        Resources.Theme theme = context.getTheme();
        backgroundColor = ResourcesCompat.getColor( res, R.color.grey_999, theme );

        Bitmap bitmap = BitmapFactory.decodeResource( res, R.drawable.collage_placeholder );
        placeholderImage = new DecodedImage( bitmap );
        placeholderWidth = placeholderImage.getWidth();
        placeholderHeight = placeholderImage.getHeight();
    }

    /**
     * Checks if the rendering operation was canceled.
     *
     * @return {@code true} if the rendering operation was canceled, {@code false} otherwise.
     */

    public boolean isCancelled() {
        // cancel may come from another thread, so the flag is only read and written under lock.
        synchronized ( lock ) {
            return cancelled;
        }
    }

    /**
     * Initiates the cancellation of the rendering operation.
     */

    public void cancel() {
        synchronized ( lock ) {
            cancelled = true;
            // Called under the same lock, so a load cannot be half-cancelled while the flag flips.
            cancelLoad();
        }
    }

    /**
     * Starts rendering the thumbnail.
     *
     * @param progressListener   The progress listener (must not be null).
     * @param completionListener The completion listener (must not be null).
     */

    public void start( @NonNull ProgressListener progressListener, @NonNull CompletionListener completionListener ) {
        // A second start while rendering is refused. The flag is cleared in finish, so the
        // renderer can be started again after it completes.
        if ( rendering ) {
            throw new IllegalStateException();
        }

        rendering = true;
        this.progressListener = progressListener;
        this.completionListener = completionListener;
        finished = false;
        cellState = CellState.IDLE;

        // Created on the calling thread, which therefore needs a Looper. All load results are
        // posted back here, so renderer state is only touched on that thread.
        handler = new Handler();

        boolean started = false;

        if ( isCancelled() ) {
            finish();
            return;
        }

        // A new output bitmap per start; width and height must be positive or bitmap creation
        // throws.
        outputBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        outputCanvas = new Canvas( outputBitmap );

        overlayPaint = new Paint( Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );
        overlayPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_OVER ) );

        maskPaint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG );
        maskPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );

        frameRect = new RectF();

        placeholderPaint = new Paint( Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG );
        placeholderPaint.setStyle( Paint.Style.FILL );
        placeholderPaint.setColor( backgroundColor );

        // Load the image
        if ( photoState.getOverlayState().mediaItem != null ) {
            started = true;
            drawBaseImage();
        }
        else {
            // If the image is null, mark it as rendered, since there's nothing to load
            cellState = CellState.RENDERED;
            notifyProgress();
        }

        if ( !started ) {
            finish();
        }
    }

    /**
     * Fresh renderers are built from the photo's layout and sized to the output bitmap, so
     * overlays land in output pixel space.
     */
    private void drawOverlays() {
        List<StickeredPhotoOverlay> overlays = photo.getOverlays().getOverlays();
        for ( StickeredPhotoOverlay overlay : overlays ) {
            OverlayRenderer renderer = OverlayRenderer.create( context, overlay );
            if ( renderer != null ) {
                renderer.setViewSize( outputBitmap.getWidth(), outputBitmap.getHeight() );

                outputCanvas.save();
                outputCanvas.concat( renderer.getMatrix() );
                renderer.draw( outputCanvas );
                outputCanvas.restore();
            }
        }
    }

    private void drawBaseImage() {
        loadMedia( photo.getPrimaryItem(), width, height );
    }

    /**
     * Finishes the rendering operation.
     */

    private void finish() {
        // Runs before the listener is called, so overlays end up above the base image or
        // placeholder, even on cancellation, whenever an output bitmap exists.
        if ( outputBitmap != null ) {
            drawOverlays();
        }

        // finished ensures the completion listener is called at most once per start.
        if ( completionListener != null && !finished ) {
            try {
                // Capture the output image and the error, if any
                boolean cancelled = isCancelled();
                Bitmap image = cancelled ? null : outputBitmap;
                if ( cancelled ) {
                    // On cancellation the listener gets a null image and an
                    // OperationCanceledException instead of any stored load error.
                    outputBitmap = null;
                    loadError = null;
                }
                Throwable e = cancelled ? new OperationCanceledException() : loadError;
                finished = true;
                completionListener.onRendered( this, image, e );
            }
            catch ( Exception e ) {
                // Listener exceptions are swallowed so that rendering is still reset below.
                Logger.logDebug( "RP-Application", "ignored exception: " + e );
            }
        }

        rendering = false;
    }

    /**
     * Notifies the progress listener of the current progress.
     */

    private void notifyProgress() {
        if ( progressListener != null ) {
            try {
                boolean ready = cellState != CellState.IDLE;

                // With a single cell the progress is either 0 or 1; the clamps keep it within
                // [0,1].
                float progress = ( ready ? 1 : 0 );
                progress /= 1f;
                progress = Math.min( progress, 1 );
                progress = Math.max( progress, 0 );
                progressListener.onProgress( this, progress );
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the pending image load operation, if any.
     */

    private void cancelLoad() {
        ImageManager.getInstance().cancel( loadRequest );
    }

    /**
     * Starts loading the image represented by the specified media item.
     *
     * @param item      The media item.
     * @param maxWidth  The maximum width to load.
     * @param maxHeight The maximum height to load.
     */

    private void loadMedia( @NonNull final MediaItem item, final int maxWidth, final int maxHeight ) {
        // A synchronous exception from the fetch goes straight to the artwork fallback.
        try {
            // First try downloading the photo rendition
            item.fetchPhotoRendition(
                    -1, maxWidth, maxHeight,
                    new MediaItem.ItemCallback() {

                        @Override
                        public void onResult( MediaItem fetchedItem, MediaItem.ItemResult result, Exception e ) {
                            // The result is posted to the handler so that cancellation checks and
                            // drawing happen on the thread that called start.
                            handler.post( new Runnable() {

                                @Override
                                public void run() {
                                    // If the operation was canceled, stop rendering
                                    if ( isCancelled() ) {
                                        finish();
                                        return;
                                    }

                                    // If an error occurred, then fall back to the artwork
                                    if ( e != null ) {
                                        loadFallback( item, maxWidth, maxHeight );
                                    }
                                    else {
                                        URL url = result.getUrl();

                                        ImageOptions options = new ImageOptions();
                                        options.setQuality( 4 );
                                        options.setRetryCount( 1 );
                                        options.setSampleSize( 0 );
                                        // The rendition goes through the memory cache only, not
                                        // the disk cache.
                                        options.setUseDisk( false );
                                        options.setUseMemory( true );
                                        loadUrl( url, maxWidth, maxHeight, options );
                                    }
                                }
                            } );
                        }
                    } );
        }
        catch ( Exception e ) {
            loadFallback( item, maxWidth, maxHeight );
        }
    }

    /**
     * Starts loading the artwork of the specified media item, taking it
     * from the memory cache if allowed.
     *
     * @param item      The media item.
     * @param maxWidth  The maximum width to load.
     * @param maxHeight The maximum height to load.
     */

    private void loadFallback( @NonNull MediaItem item, int maxWidth, int maxHeight ) {
        // Try getting it from the memory cache first
        DecodedImage image = null;
        // A cache hit finishes the whole render synchronously within this call.
        if ( useCache ) {
            image = ImageManager.getInstance().getCached( item.getArtworkUrl(), maxWidth, maxHeight, 3 );

            if ( image != null ) {
                onImageLoaded( image, null );
                return;
            }
        }

        // If that fails, download it
        ImageOptions options = new ImageOptions();
        options.setQuality( useCache ? 5 : 4 );
        options.setRetryCount( useCache ? 0 : 1 );
        options.setSampleSize( 1 );
        options.setUseDisk( false );
        options.setUseMemory( true );
        loadUrl( item.getArtworkUrl(), maxWidth, maxHeight, options );
    }

    /**
     * Downloads the image represented by the specified URL.
     *
     * @param url       The image URL.
     * @param maxWidth  The maximum width to download.
     * @param maxHeight The maximum height to download.
     * @param options   The options to use.
     */

    private void loadUrl( URL url, int maxWidth, int maxHeight, ImageOptions options ) {
        int priority = 1;
        // Kept so that cancel can reach the request still in flight.
        loadRequest = ImageManager.getInstance().enqueue( url, maxWidth, maxHeight, priority, options, new ImageCallback() {

            @Override
            public void onResult( ImageRequest request, final DecodedImage image, final Throwable e ) {
                handler.post( new Runnable() {

                    @Override
                    public void run() {
                        // Cleared before handling the result, so a later cancel does not target a
                        // request that has already completed.
                        loadRequest = null;
                        onImageLoaded( image, e );
                    }
                } );
            }
        } );
    }

    /**
     * Handles the loading of the specified image.
     *
     * @param image The decoded image.
     * @param e     The exception, if any, that occurred during loading.
     */

    private void onImageLoaded( DecodedImage image, Throwable e ) {
        // Only the first error is kept and passed to the completion listener.
        if ( e != null && loadError == null ) {
            loadError = e;
        }
        // A missing image still leaves something in the output: the placeholder.
        if ( image != null ) {
            drawImage( image );
        }
        else {
            drawPlaceholder();
        }

        // Any error marks the cell FAILED, even if an image was delivered.
        cellState = e != null ? CellState.FAILED : CellState.RENDERED;
        notifyProgress();

        boolean ready = cellState != CellState.IDLE;

        // cellState was just set to a non-IDLE value, so ready is always true here and finish
        // always runs.
        if ( ready || isCancelled() ) {
            finish();
        }
    }

    /*
     * Draws the placeholder over the whole output.
     */

    private void drawPlaceholder() {
        if ( placeholderImage != null ) {
            int w = width;
            int h = height;
            // Nothing is drawn for an empty output.
            if ( w == 0 || h == 0 ) {
                return;
            }

            // Centres the placeholder. A 100x100 placeholder in a 400x300 output is drawn at (150,
            // 100), over a background fill covering the whole output.
            int placeholderX = ( w - placeholderWidth ) / 2;
            int placeholderY = ( h - placeholderHeight ) / 2;

            Matrix matrix = new Matrix();
            matrix.postTranslate( placeholderX, placeholderY );

            RectF bounds = new RectF( 0, 0, w, h );

            outputCanvas.save();

            outputCanvas.clipRect( bounds );
            outputCanvas.drawRect( bounds, placeholderPaint );
            outputCanvas.drawBitmap( placeholderImage.getBitmap(), matrix, placeholderPaint );

            outputCanvas.restore();
        }
    }

    /**
     * Draws the specified image over the whole output.
     *
     * @param image The image to draw.
     */

    private void drawImage( @NonNull DecodedImage image ) {
        RectF bounds = new RectF( 0, 0, width, height );

        Matrix matrix = OverlayMatrixHelper.computeMatrix( image, photoState, width, height );

        int w = (int) bounds.width();
        int h = (int) bounds.height();
        // Nothing is drawn for an empty output.
        if ( w == 0 || h == 0 ) {
            return;
        }

        outputCanvas.save();
        outputCanvas.clipRect( bounds );
        outputCanvas.translate( bounds.left, bounds.top );

        outputCanvas.drawBitmap( image.getBitmap(), matrix, overlayPaint );

        outputCanvas.restore();
    }

}

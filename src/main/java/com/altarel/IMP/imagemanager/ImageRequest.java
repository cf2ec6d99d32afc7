/*
 * Holds one image request and runs it on a worker thread. run looks for a memory hit, then a
 * better disk copy, and probes the source through the loader chosen by ImageLoader.forUrl. It
 * loads only when no cached image is kept, then scales, caches and delivers the result.
 * Cancellation may arrive from another thread, so canceled, done and the active loader are
 * accessed under the request's monitor; once deliver marks the request done, cancel does nothing.
 * shouldRetry classifies an error and counts attempts, getRetryDelay gives the wait before the
 * next attempt, and fail delivers the final error.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

public final class ImageRequest implements Comparable {
    private static final int RETRY_MAX = 2;
    /**
     * Indexed by timeoutCount, which stays at most 2 because shouldRetry stops at two retries;
     * after two timeouts the delay is 8000 ms.
     */
    private static final int[] RETRY_DELAYS = new int[]{2000, 4000, 8000};
    /**
     * Starts at 1, so every built request has a higher sequence than the placeholder's 0.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(1);
    private boolean done;
    private boolean canceled;
    private final Context context;
    private final URL url;
    private final int targetWidth;
    private final int targetHeight;
    private final int scaleType;
    private final ImageOptions policy;
    private final BitmapFactory.Options decodeOptions;
    private final String cacheKey;
    private final MemoryCache memoryCache;
    private final ImageCache persistentCache;
    private final int priority;
    private final int sequence;
    private ImageCallback callback;
    private byte retryCount;
    private byte timeoutCount;
    /**
     * Set when the previous failure was an OutOfMemoryError; a second one in a row ends retrying.
     */
    private boolean lastWasOom;
    private ImageRequestThread worker;
    /**
     * Non-null only while run is loading, so cancel can release it from another thread.
     */
    private ImageLoader loader;

    /**
     * Placeholder with no URL, policy or caches; hasNoUrl reports it.
     */
    ImageRequest(Context context) {
        this.context = context;
        this.url = null;
        this.targetWidth = -1;
        this.targetHeight = -1;
        this.scaleType = 1;
        this.policy = null;
        this.callback = null;
        this.memoryCache = null;
        this.persistentCache = null;
        this.retryCount = 0;
        this.timeoutCount = 0;
        this.sequence = 0;
        this.priority = 0;
        this.cacheKey = null;
        this.decodeOptions = null;
    }

    ImageRequest(Context context, URL url, int width, int height, int scaleType, ImageOptions policy, ImageCallback callback, MemoryCache memory, ImageCache disk) {
        int quality = policy.getQuality();
        // Domain 0 is a resource, 1 is another local scheme, and 2 is anything else.
        int domain = url.isResourceScheme() ? 0 : (url.isLocalScheme() ? 1 : 2);
        this.context = context;
        this.url = url;
        this.targetWidth = width;
        this.targetHeight = height;
        this.scaleType = scaleType;
        this.policy = policy;
        this.callback = callback;
        this.retryCount = 0;
        this.timeoutCount = 0;
        this.sequence = SEQUENCE.getAndIncrement();
        // Lower values compare first. For example, quality 1 on a remote URL gives 2 + 3 = 5,
        // which sorts behind a quality 0 remote request (2) and a quality 1 resource (3).
        this.priority = domain + 3 * quality;
        this.cacheKey = url.getSpec();
        this.memoryCache = memory;
        this.persistentCache = disk;
        this.decodeOptions = new BitmapFactory.Options();
        this.decodeOptions.inDither = true;
        // RGB_565 with dithering uses 2 bytes per pixel for persistent-cache decodes, half of what
        // ARGB_8888 uses.
        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    public void cancel() {
        ImageLoader loader;
        // The loader is read under the lock but released outside it, so a slow release does not
        // block run's synchronized sections.
        synchronized(this) {
            if (this.done) {
                return;
            }

            loader = this.loader;
            this.canceled = true;
        }
        if (loader != null) {
            loader.release();
        }
    }

    public synchronized boolean isCanceled() {
        return this.canceled;
    }

    public synchronized boolean isDone() {
        return this.done;
    }

    public URL getUrl() {
        return this.url;
    }

    ImageOptions getPolicy() {
        return this.policy;
    }

    BitmapFactory.Options getDecodeOptions() {
        return this.decodeOptions;
    }

    String getCacheKey() {
        return this.cacheKey;
    }

    ImageCache getPersistentCache() {
        return this.persistentCache;
    }

    int getRetryDelay() {
        return RETRY_DELAYS[this.timeoutCount];
    }

    boolean hasNoUrl() {
        return this.url == null;
    }

    void setWorker(ImageRequestThread worker) {
        this.worker = worker;
    }

    void run() throws IOException {
        int policyRetryCount = this.policy.getRetryCount();
        boolean useDecoder = this.policy.isUseDecoder();
        boolean useMemory = this.policy.isUseMemory();
        boolean canceled;
        // Checked once before any lookup, so a request canceled while queued skips all work.
        synchronized(this) {
            canceled = this.canceled;
        }
        if (canceled) {
            this.deliverCanceled();
        } else {
            DecodedImage best = null;
            // Mode 3 returns the closest-sized full-simple entry, so a hit may differ from the
            // target size.
            DecodedImage highRes = this.loadFromMemory();
            if (highRes != null) {
                best = highRes;
            }

            // A disk copy replaces the memory hit only when fetchPersistent judges it better.
            DecodedImage lowRes = this.fetchPersistent(best);
            if (lowRes != null) {
                best = lowRes;
            }

            ImageLoader loader = ImageLoader.forUrl(this.url);
            // A null probe becomes a FileNotFoundException thrown out of run, not a delivered
            // error.
            ImageDescriptor props = loader.probe(this.url, this.targetWidth, this.targetHeight);
            if (props == null) {
                throw new FileNotFoundException(this.url.toString());
            }

            // With policy retry count 1, a cached image whose bitmap id differs from the probed
            // packed config is discarded, so the source is loaded again.
            if (best != null && policyRetryCount == 1 && best.getBitmapId() != props.getPackedConfig()) {
                best = null;
            }

            // A disk hit from the mode 0 lookup is fetched again with mode 1; if that returns
            // null, the source is loaded.
            if (lowRes != null && best == lowRes) {
                best = this.persistentCache.getBitmap(this.cacheKey, this.targetWidth, this.targetHeight, this.getDecodeOptions(), 1);
            }

            if (best == null) {
                boolean canceledBeforeLoad;
                // Publishing the loader under the same lock that reads canceled means a cancel
                // either lands first and skips loading, or sees the loader and releases it.
                synchronized(this) {
                    canceledBeforeLoad = this.canceled;
                    this.loader = loader;
                }
                // Reduces to useDecoder or a local loader. Otherwise remote loads are
                // skipped and a FileNotFoundException is delivered.
                if (!canceledBeforeLoad && (useDecoder || !useDecoder && !this.loader.isRemote())) {
                    Logger.logInfo("RP-Images", "Request(" + this.url + ").loadImage(" + props + ")");
                    best = this.loader.load(this, props, this.context);
                }
            }

            boolean canceledAfterLoad;
            // Re-checked after loading, so a cancel during the load wins over any result.
            synchronized(this) {
                canceledAfterLoad = this.canceled;
                this.loader = null;
            }
            if (canceledAfterLoad) {
                this.deliverCanceled();
            } else if (best == null) {
                this.deliverError(new FileNotFoundException(this.url.getSpec()));
            } else {
                // Only a memory hit counts as cached, so disk and freshly loaded images get stored
                // in memory.
                boolean fromMemory = best == highRes;
                this.renderAndDeliver(best, fromMemory, useMemory);
            }
        }
    }

    private DecodedImage loadFromMemory() {
        return this.memoryCache.get(this.cacheKey, this.targetWidth, this.targetHeight, 3);
    }

    /**
     * When there is a memory hit, the disk is skipped for a full-size request (negative width or
     * height) or when the policy retry count is 0.
     */
    private DecodedImage fetchPersistent(DecodedImage highRes) {
        if (highRes != null) {
            if (this.targetWidth < 0 || this.targetHeight < 0) {
                return null;
            }

            if (this.policy.getRetryCount() == 0) {
                return null;
            }
        }

        DecodedImage lowRes = this.persistentCache.getBitmap(this.cacheKey, this.targetWidth, this.targetHeight, this.getDecodeOptions(), 0);
        if (lowRes == null) {
            return null;
        } else if (highRes == null) {
            return lowRes;
        } else {
            PointF highRatios = highRes.computeInsetRatio(this.targetWidth, this.targetHeight, this.scaleType);
            PointF lowRatios = lowRes.computeInsetRatio(this.targetWidth, this.targetHeight, this.scaleType);
            // Both inset ratios must be strictly smaller: a disk copy at (0.1, 0.2) beats memory
            // at (0.3, 0.4), but one at (0.1, 0.5) does not.
            return lowRatios.x < highRatios.x && lowRatios.y < highRatios.y ? lowRes : null;
        }
    }

    private void renderAndDeliver(DecodedImage image, boolean cached, boolean useMemory) {
        // Sample size 1 applies computeScale only when an axis shrinks below 1; sample size 2
        // always applies it; any other value keeps scale 1.
        int useSize = this.policy.getSampleSize();
        boolean onDisk = this.policy.isUseDisk();
        Bitmap bitmap = image.getBitmap();
        int origin = image.getOrientation();
        boolean full = image.isFullSize();
        int packedConfig = image.getBitmapId();
        Matrix xform;
        // With the disk option, the image's orientation matrix is applied, and the origin then
        // becomes 1.
        if (onDisk) {
            xform = image.getOrientationMatrix();
        } else {
            xform = new Matrix();
        }

        float scaleX = 1.0F;
        float scaleY = 1.0F;
        PointF ratios;
        switch(useSize) {
            case 1:
                ratios = image.computeScale(this.targetWidth, this.targetHeight, this.scaleType);
                if (ratios.x < 1.0F || ratios.y < 1.0F) {
                    scaleX = ratios.x;
                    scaleY = ratios.y;
                }
                break;
            case 2:
                ratios = image.computeScale(this.targetWidth, this.targetHeight, this.scaleType);
                scaleX = ratios.x;
                scaleY = ratios.y;
        }

        int scaledWidth = (int)(scaleX * (float)image.getDisplayWidth());
        int scaledHeight = (int)(scaleY * (float)image.getDisplayHeight());
        // Caps the output at 2048 px per side while keeping the aspect ratio: a 4000x3000 result
        // scales by min(0.512, 0.683) = 0.512 to 2048x1536.
        if (scaledWidth > 2048 || scaledHeight > 2048) {
            float downscale = Math.min(2048.0F / (float)scaledWidth, 2048.0F / (float)scaledHeight);
            scaleX *= downscale;
            scaleY *= downscale;
        }

        xform.postScale(scaleX, scaleY);
        // An identity matrix delivers the source bitmap untouched; otherwise the worker draws a
        // new bitmap.
        if (!xform.isIdentity()) {
            int srcPixels = image.getWidth() * image.getHeight();
            bitmap = this.worker.drawTransformed(image, xform);
            int dstPixels = bitmap.getWidth() * bitmap.getHeight();
            if (onDisk) {
                origin = 1;
            }

            // a transformed bitmap is a new image, not the cached one
            cached = false;
            // A change in pixel count means the result is no longer the full-size image.
            if (srcPixels != dstPixels) {
                full = false;
            }
        }

        // Hint 0x1 marks a full-size image and 0x2 a uniform scale; MemoryCache treats either as
        // full-simple. Entries are stored as type 1.
        if (useMemory && !cached && !this.isCanceled()) {
            ratios = image.computeScale(this.targetWidth, this.targetHeight, this.scaleType);
            int hints = full ? 1 : 0;
            if (Math.abs(ratios.x - ratios.y) < 0.001D) {
                hints |= 2;
            }

            this.memoryCache.put(this.cacheKey, bitmap, origin, packedConfig, 1, hints);
        }

        this.deliver(new DecodedImage(bitmap, origin, full, packedConfig), null);
    }

    private void deliverError(Throwable error) {
        this.deliver(null, error);
    }

    private void deliverCanceled() {
        this.deliver(null, null);
    }

    private void deliver(DecodedImage result, Throwable error) {
        boolean canceled;
        synchronized(this) {
            canceled = this.canceled;
            // Marking done here makes any later cancel a no-op.
            this.done = true;
        }

        // A cancel that arrived first turns any outcome into (null, null) for the callback.
        if (canceled) {
            result = null;
            error = null;
        }

        if (error == null) {
            Logger.logInfo("RP-Images", "Request[" + (canceled ? "CANCELED" : "DONE") + "]: " + this + " -> " + result);
        } else {
            Logger.logError("RP-Images", "Request[" + (canceled ? "CANCELED" : "DONE") + "]: " + this + " -> " + result + ", " + error);
        }

        // Only Exception is caught, so a failing callback does not escape deliver, but an Error
        // still propagates.
        try {
            this.callback.onResult(this, result, error);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Allows at most two retries. A canceled request, a second OutOfMemoryError in a row, or any
     * listed error stops retrying at once.
     */
    boolean shouldRetry(Throwable error) {
        if (this.isCanceled()) {
            return false;
        } else if (this.retryCount >= 2) {
            return false;
        } else if (this.lastWasOom && error instanceof OutOfMemoryError) {
            this.retryCount = 2;
            return false;
        } else if (error instanceof SocketException
                || error instanceof ImageLoadingException
                || error instanceof ProtocolException
                || error instanceof UnknownHostException
                || error instanceof UnknownServiceException
                || error instanceof UnsupportedEncodingException
                || error instanceof ConnectException
                || error instanceof NoRouteToHostException
                || error instanceof PortUnreachableException
                || error instanceof SSLException
                || error instanceof FileNotFoundException
                || error instanceof NullPointerException
                || error instanceof IllegalArgumentException
                || error instanceof IllegalStateException) {
            // Listed errors are not retried; retryCount is set to the limit so later calls also
            // refuse.
            this.retryCount = RETRY_MAX;
            return false;
        } else {
            // Any other error is retried. SocketTimeoutException is not a SocketException
            // subclass, so it lands here: the first one gives retryCount 1, timeoutCount 1 and a
            // 4000 ms delay.
            this.lastWasOom = error instanceof OutOfMemoryError;
            if (error instanceof SocketTimeoutException) {
                ++this.timeoutCount;
            }

            ++this.retryCount;
            return true;
        }
    }

    /**
     * Delivers a final failure, or a cancel if one is pending.
     */
    void fail(Throwable error) {
        boolean canceled;
        synchronized(this) {
            canceled = this.canceled;
        }

        if (canceled) {
            this.deliverCanceled();
        } else {
            this.deliverError(error);
        }

    }

    @Override
    public int compareTo(@NonNull Object obj) {
        return this.compareWith((ImageRequest)obj);
    }

    public int compareWith(@NonNull ImageRequest request) {
        // Orders by priority, then by sequence, so equal-priority requests keep their creation
        // order.
        return this.priority < request.priority ? -1 : (this.priority > request.priority ? 1 : (this.sequence < request.sequence ? -1 : (this.sequence > request.sequence ? 1 : 0)));
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ImageRequest) {
            ImageRequest rq = (ImageRequest)obj;
            // The callback is compared by identity, so two callbacks asking for the same URL and
            // size make distinct requests.
            result = this.url.equals(rq.url) && this.targetWidth == rq.targetWidth && this.targetHeight == rq.targetHeight && this.scaleType == rq.scaleType && this.callback == rq.callback;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with OR, so equal requests hash alike, though many
        // distinct requests collide.
        int h = this.callback != null ? this.callback.hashCode() : 0;
        h |= this.url != null ? this.url.hashCode() : 0;
        h |= this.targetWidth << 7;
        h |= this.targetHeight << 2;
        h |= this.scaleType << 1;
        return h;
    }

    @Override
    public String toString() {
        String desc =
                "\n seq: " + this.sequence +
                ", pri: " + this.priority
                + "\n " + this.url
                + "\n (" + this.targetWidth + ", " + this.targetHeight + ")"
                + "\n " + ImageManager.scaleTypeName(this.scaleType)
                + "\n retry: " + this.retryCount;
        return "ImageRequest = {" + desc + "\n}\n";
    }
}

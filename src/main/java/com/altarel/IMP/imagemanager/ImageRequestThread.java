package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Worker that runs image requests in priority order. A failed request is run again after its
 * retry delay while ImageRequest.shouldRetry allows it.
 */
final class ImageRequestThread extends Thread {

    private final Context context;
    private final MemoryCache memoryCache;
    private final ImageCache persistentCache;
    private final PriorityBlockingQueue<ImageRequest> queue = new PriorityBlockingQueue<ImageRequest>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private volatile boolean running = true;
    // the request being run counts as queued, so a request that waits on another goes to a free worker
    private volatile boolean busy;

    ImageRequestThread(Context context, MemoryCache memoryCache, ImageCache persistentCache, String name) {
        super("ImageRequest-" + name);
        this.context = context;
        this.memoryCache = memoryCache;
        this.persistentCache = persistentCache;
    }

    int getQueueSize() {
        return queue.size() + (busy ? 1 : 0);
    }

    ImageRequest newRequest(URL url, int width, int height, int scale, ImageOptions options, ImageCallback callback) {
        ImageRequest request = new ImageRequest(context, url, width, height, scale, options, callback, memoryCache, persistentCache);
        request.setWorker(this);
        queue.add(request);
        return request;
    }

    void shutdown() {
        running = false;
        // an empty request wakes the worker so it sees running is false
        queue.add(new ImageRequest(context));
    }

    /** Draws the image through the transform into a new bitmap that holds the transformed bounds. */
    Bitmap drawTransformed(DecodedImage image, Matrix xform) {
        Bitmap source = image.getBitmap();
        RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
        xform.mapRect(bounds);
        int width = Math.max(1, Math.round(bounds.width()));
        int height = Math.max(1, Math.round(bounds.height()));
        Bitmap result = Bitmap.createBitmap(width, height,
                source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        Matrix m = new Matrix(xform);
        m.postTranslate(-bounds.left, -bounds.top);
        new Canvas(result).drawBitmap(source, m, paint);
        return result;
    }

    @Override
    public void run() {
        while (running) {
            ImageRequest request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                continue;
            }
            if (request.hasNoUrl()) {
                continue;
            }
            busy = true;
            for (;;) {
                try {
                    request.run();
                    break;
                } catch (Throwable error) {
                    if (!running || !request.shouldRetry(error)) {
                        request.fail(error);
                        break;
                    }
                    Logger.logDebug("RP-Images", "retrying " + request.getUrl() + " after " + error);
                    try {
                        Thread.sleep(request.getRetryDelay());
                    } catch (InterruptedException e) {
                        request.fail(error);
                        break;
                    }
                }
            }
            busy = false;
        }
    }
}

/*
 * Owns a shared, reference-counted image pipeline: acquire creates it on first use with the
 * application context, and release shuts it down once the count returns to zero. The constructor
 * sizes a memory cache, opens the persistent cache, and starts three ImageRequestThread workers
 * plus a dispatcher thread; the workers share both caches. enqueue picks a worker and hands it the
 * request, using the default options when none are given. loadSync wraps enqueue in a blocking
 * callback. getInstance returns null before the first acquire and after the final release.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.Story;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public final class ImageManager
{
    /**
     * Only the first acquire builds the instance; later calls just raise the count, so each
     * acquire needs a matching release.
     */
    public static synchronized void acquire(@NonNull Context context)
    {
        if(refCount == 0)
            instance = new ImageManager(context.getApplicationContext());

        refCount++;
    }

    public static ImageManager getInstance()
    {
        return instance;
    }

    public static synchronized void release()
    {
        // Shuts down when the count reaches zero. Clamping back to zero stops an extra release
        // from leaving a negative count, which would keep the next acquire from creating an
        // instance.
        if(--refCount <= 0)
        {
            if(instance != null)
            {
                // Shutdown failures are ignored so the static state is still cleared.
                try { instance.shutdown(); } catch(Exception e) { }
            }

            refCount = 0;
            instance = null;
        }
    }
    
    
    private ImageManager(@NonNull Context context)
    {
        this.context = context;
        memoryCache = new MemoryCache();
        // The budget is min(max(17% of heap, 4 screens of 4-byte pixels), 30% of heap). For
        // example, a 256 MB heap and a 1080x1920 screen give max(43.5 MB, about 31.6 MB) = 43.5
        // MB, which is under the 76.8 MB cap.
        memoryCache.setMaxSize(MemoryCache.calculateMaxSize(context, 0.17f, 0.30f, 4.00f));
        persistentCache = new ImageCache(context);
        persistentCache.open();
        defaultPolicy = new ImageOptions();

        // enqueue sends only local URLs to worker 0; workers 1 and 2 take all remote work and
        // local work when they are idle.
        workers = new ImageRequestThread[3];
        
        for(int i = 0 ; i < workers.length ; i++)
        {
            workers[i] = new ImageRequestThread(context, memoryCache, persistentCache, Integer.toString(i));
            workers[i].start();
        }

        dispatcher = new RequestHandlerThread();
        dispatcher.start();

        // These sizes are only logged, converted to KB.
        int memorySize = (int)(Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = memoryCache.getMaxSize() / 1024;
        long diskMaxSize = persistentCache.getMaxSize() / 1024;
        long diskCacheSize = persistentCache.computeTotalSize() / 1024;

        Logger.logDebug("RP-Images", "----------------------");
        Logger.logDebug("RP-Images", String.format("Memory size: %,d KB", memorySize));
        Logger.logDebug("RP-Images", String.format("RAM max cache size: %,d KB", cacheSize));
        Logger.logDebug("RP-Images", String.format("Persistent max cache size: %,d KB", diskMaxSize));
        Logger.logDebug("RP-Images", String.format("Persistent used cache size: %,d KB  (%.2f%%)", diskCacheSize, 100.0 * (double)diskCacheSize / (double)diskMaxSize));
        Logger.logDebug("RP-Images", "----------------------");
    }

    public DecodedImage getCached(URL url, int width, int height, int scale)
    {
        // Accepts scale 3, which enqueue rejects; in MemoryCache.find, mode 3 returns the closest
        // cached size instead of an exact match.
        if(scale < 0 || scale > 3)
            throw new IllegalArgumentException();

        if(url == null)
            return null;

        return memoryCache.get(url.getSpec(), width, height, scale);
    }
    

    public ImageRequest enqueue(URL url, int width, int height, int scale, ImageOptions options, ImageCallback callback)
    {
        if(callback == null || url == null)
            throw new NullPointerException();

        if(scale < 0 || scale > 2)
            throw new IllegalArgumentException();

        // Select the worker thread with the shortest queue, leaving out worker 0.
        
        ImageRequestThread worker = workers[1];
        // The strict less-than keeps the lower-numbered worker on ties.
        int count = worker.getQueueSize();

        for(int i = 1 ; i < workers.length ; i++)
        {
            int n = workers[i].getQueueSize();

            if(n < count)
            {
                count = n;
                worker = workers[i];
            }
        }

        // Local URLs go to worker 0 when the selected worker still has pending requests

        if(url.isLocalScheme() && count != 0)
            worker = workers[0];

        // A null options argument falls back to the shared default ImageOptions.
        return worker.newRequest(url, width, height, scale, options == null ? defaultPolicy : options, callback);
    }
    
    
    public DecodedImage loadSync(URL url, int width, int height, int scale, ImageOptions options) throws IOException
    {
        if(url == null)
            throw new NullPointerException();
            
        if(scale < 0 || scale > 2)
            throw new IllegalArgumentException();

        // The callback stores the outcome and then releases the semaphore; the release/acquire
        // pair makes result and error visible to this thread.
        SyncCallback callback = new SyncCallback();

        enqueue(url, width, height, scale, options, callback);

        callback.await();
        
        // An interrupt while waiting is reported as an IOException wrapping the
        // InterruptedException. A canceled request returns null with no error.
        if(callback.error != null)
        {
            if(callback.error instanceof IOException)
                throw (IOException)callback.error;
            else
                throw new IOException(callback.error);
        }
        
        return callback.result;
    }
    
    
    /*
     Request a cancel for the passed entry.
     */
    public void cancel(ImageRequest request)
    {
        // Cancellation is queued to the dispatcher thread instead of being applied on the caller's
        // thread.
        dispatcher.enqueue(request);
    }


    /*
     Request a purge of the memory cache.
     */
    public void clearMemory()
    {
        memoryCache.clear();
    }


    public URL assetUrl(String path, int width, int height, int orientation) throws IOException
    {
        return LocalImageFetcher.buildAssetPathUrl(path, width, height, orientation);
    }
    

    public URL mediaUrl(long assetId, int type) throws IOException
    {
        return LocalImageFetcher.buildAssetIdUrl(assetId, type);
    }


    public URL thumbnailUrl(String path, long duration, int type)
    {
        return VideoFrameFetcher.buildVideoUrl(path, duration, type);
    }


    public @NonNull static URL storyUrl(@NonNull Story story, long time)
    {
        return StoryImageFetcher.buildStoryUrl(story, time);
    }


    private void shutdown()
    {
        Logger.logDebug("RP-Images", "onClose()");
        
        // Workers stop first, then the dispatcher is asked to quit; only release calls this.
        for(int i = 0 ; i < workers.length ; i++)
            workers[i].shutdown();

        dispatcher.requestQuit();
    }


    /**
     * Names scale types 0 to 2 for ImageRequest.toString; any other value prints as unknown.
     */
    static String scaleTypeName(int scale)
    {
        String name;
        switch(scale)
        {
            case 0: name = "fill"; break;
            case 1: name = "aspect-fit"; break;
            case 2: name = "aspect-fill"; break;
            default: name = "unknown"; break;
        }

        return name;
    }

    private final Context context;
    private RequestHandlerThread dispatcher;
    private ImageRequestThread[] workers;
    private MemoryCache memoryCache;
    private ImageOptions defaultPolicy;
    private ImageCache persistentCache;
    
    /**
     * Counts outstanding acquire calls; acquire and release change it together with instance under
     * the class monitor.
     */
    private static int refCount;
    private static ImageManager instance;


    /**
     * Blocks loadSync until the single onResult call arrives; each instance serves one request.
     */
    private class SyncCallback implements ImageCallback
    {
        public DecodedImage result;
        public Throwable error;
        private Semaphore ready = new Semaphore(0);

        public SyncCallback()
        {
        }


        @Override
        public void onResult(ImageRequest request, DecodedImage result, Throwable error)
        {
            this.result = result;
            this.error = error;
            ready.release();
        }


        public void await()
        {
            try { ready.acquire(); } catch(InterruptedException e) { error = e; }
        }
    }
}

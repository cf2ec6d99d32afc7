package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageRenderer;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoRenderer;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * ImageLoader implementation that retrieves a poster frame of a story.
 */

final class StoryImageFetcher extends ImageLoader {

    // private member data
    private PhotoCollagePosterThread collageThread;
    /**
     * Most recent stickered-photo render thread, replaced on every render; release reads it from
     * another thread, so it is only touched under lock.
     */
    private StickeredPhotoPosterThread stickeredThread;
    /**
     * Guards both thread fields, so release never sees a thread that is assigned but not yet
     * started.
     */
    private Object lock = new Object();


    /**
     * Creates a story URL.
     *
     * @param story    The story.
     * @param playhead The desired playhead position.
     * @return The constructed URL.
     */

    @NonNull
    static public URL buildStoryUrl(@NonNull Story story, long playhead)
    {
        String host;

        // The first matching story kind decides the host; a story of none of the three kinds gets
        // an IllegalArgumentException.
        if (story.isVideoStory()) {
            host = "video";
        }
        else if (story.isPhotoCollage()) {
            host = "collage";
        }
        else if (story.isStickeredPhoto()) {
            host = "stickeredphoto";
        }
        else {
            throw new IllegalArgumentException();
        }

        try {
            return new URL("spi://" + host + "?pid=" + URLEncoder.encode(story.getPersistentID(), "UTF-8") + "&m=" + Long.toString(playhead));
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new AssertionError(e);
        }
    }


    /**
     * {@inheritDoc}
     */

    @Override
    @NonNull
    public ImageDescriptor probe(@NonNull URL url, int width, int height)
            throws IOException
    {
        // Map the larger requested dimension onto a size bucket (400, 800 or 1200).

        int size = Math.max(width, height);

        // Example: a 640x480 request gives size 640, then config 1, and load renders at 800 so the
        // larger side is covered.
        int config;

        if (size <= 400) {
            config = 0;
        }
        else if (size <= 800) {
            config = 1;
        }
        else {
            config = 2;
        }

        // The config stored here is the packed config that load decodes into a render size.
        return new ImageDescriptor(url, config, true);
    }


    /**
     * {@inheritDoc}
     */

    @Override
    public void release()
    {
        // A null field means no render of that kind has started yet; cancel only asks the renderer
        // to stop.
        synchronized (lock) {
            if (collageThread != null) {
                collageThread.cancel();
            }

            if (stickeredThread != null) {
                stickeredThread.cancel();
            }
        }
    }


    /**
     * {@inheritDoc}
     */

    @Override
    public boolean isRemote()
    {
        // Rendering works from the local media library, so the loader reports false.
        return false;
    }


    /**
     * {@inheritDoc}
     */

    @Override
    public DecodedImage load(@NonNull ImageRequest req, @NonNull ImageDescriptor desc, @NonNull Context context) throws IOException
    {
        URL url = desc.getUrl();
        // The low four bits select the render size. The probe method only produces 0 to 2, but 3
        // and 4 also decode, to 1600 and 2000; any other value fails with AssertionError.
        int config = desc.getPackedConfig();
        String type = url.getHost();
        String pid = url.getQueryParam("pid");
        int size;

        switch (config & 0xf) {
            case 0:
                size = 400;
                break;

            case 1:
                size = 800;
                break;

            case 2:
                size = 1200;
                break;

            case 3:
                size = 1600;
                break;

            case 4:
                size = 2000;
                break;

            default:
                throw new AssertionError();
        }

        Bitmap bitmap;

        // Hosts are the three written by buildStoryUrl.
        switch (type) {
            case "video":
                bitmap = renderVideo(pid, size, context);
                break;

            case "collage":
                bitmap = renderCollage(pid, size, context);
                break;

            case "stickeredphoto":
                bitmap = renderStickeredPhoto(pid, size, context);
                break;

            default:
                // An unknown host is reported as a missing file, the same exception findStory
                // uses.
                throw new FileNotFoundException("unknown story type: " + type);
        }

        // A null bitmap, including a render that produced no result, is reported as
        // OutOfMemoryError naming the URL.
        if (bitmap == null) {
            throw new OutOfMemoryError(url.toString());
        }

        // With a persistent cache, the bitmap is stored under the request's cache key and the
        // cache's returned image is used; otherwise it is wrapped with the same config.
        if (req.getPolicy().usesPersistentCache()) {
            String key = req.getCacheKey();

            return req.getPersistentCache().storeBitmap(key, bitmap, 1, config, 1);
        }
        else {
            return new DecodedImage(bitmap, 1, true, config);
        }

    }


    @Nullable
    private Bitmap renderCollage(@NonNull String pid, int size, Context context) throws IOException
    {
        // The cast relies on the group-type predicate in findStory returning a PhotoCollage.
        PhotoCollage collage = (PhotoCollage) findStory(pid, 16);

        // Assigning and starting under lock lets release cancel this render. Starting leads to
        // onLooperPrepared on the new thread, which begins the render.
        synchronized (lock) {
            collageThread = new PhotoCollagePosterThread(collage, size, context);
            collageThread.start();
        }

        // Blocks until onRenderComplete releases the semaphore, or until this thread is
        // interrupted.
        collageThread.await();

        // When interrupted, await cancels the render and restores the interrupt flag. Checking the
        // flag here stops the method before it reads a result that may never have been set.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("collage render interrupted: " + pid);
        }

        synchronized (lock) {
            // An error takes precedence and is wrapped as IOException. A null result without an
            // error returns null, which load reports as OutOfMemoryError.
            if (collageThread.getError() != null) {
                throw new IOException(collageThread.getError());
            }
            else {
                return collageThread.getResult();
            }
        }
    }

    @Nullable
    private Bitmap renderStickeredPhoto(@NonNull String pid, int size, Context context) throws IOException
    {
        // The same flow as renderCollage, using the stickered-photo renderer and thread.
        StickeredPhoto stickeredPhoto = (StickeredPhoto) findStory(pid, 32);

        synchronized (lock) {
            stickeredThread = new StickeredPhotoPosterThread(stickeredPhoto, size, context);
            stickeredThread.start();
        }

        stickeredThread.await();

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("stickered photo render interrupted: " + pid);
        }

        synchronized (lock) {
            if (stickeredThread.getError() != null) {
                throw new IOException(stickeredThread.getError());
            }
            else {
                return stickeredThread.getResult();
            }
        }
    }

    @NonNull
    private Story findStory(String pid, int storyType) throws FileNotFoundException
    {
        // Matches one story by persistent ID and group type; only the first result is used.
        MediaLibraryQuery p = new MediaLibraryQuery(1);

        p.addPredicate(new MediaPropertyPredicate(pid, Story.PROPERTY_PERSISTENT_ID, 0));
        p.addPredicate(new MediaPropertyPredicate(storyType, Story.PROPERTY_GROUP_TYPE, 0), 1);

        List<Story> stories = MediaLibrary.getInstance().queryEntities(p);
        // A null and an empty result list both end in FileNotFoundException.
        Story story = ((stories != null) && !stories.isEmpty() ? stories.get(0) : null);

        if (story == null) {
            throw new FileNotFoundException("unknown story: " + pid);
        }

        return story;
    }

    @Nullable
    private Bitmap renderVideo(@NonNull String pid, int size, Context context) throws IOException
    {
        return null;
    }


    /**
     * Runs one collage render on its own looper thread and turns the asynchronous callback into a
     * blocking await.
     */
    private static final class PhotoCollagePosterThread extends HandlerThread implements PhotoCollageRenderer.RenderCallback
    {
        // private member data

        private PhotoCollageRenderer renderer;
        private Semaphore done;
        private Throwable error;
        private Bitmap result;
        private Object lock = new Object();


        public PhotoCollagePosterThread(@NonNull PhotoCollage collage, int size, @NonNull Context context)
        {
            super("collage-poster-renderer");

            renderer = new PhotoCollageRenderer(context, collage, size, true);
            // The semaphore starts with zero permits, so await blocks until the callback releases
            // one.
            done = new Semaphore(0);
        }

        @Override
        protected void onLooperPrepared()
        {
            // Passes this object as the completion callback.
            renderer.start(null, this);
        }

        @Override
        public void onRenderComplete(PhotoCollageRenderer mRenderer, Bitmap bitmap, Throwable err)
        {
            // The render thread writes the result and error, and the loader thread reads them, so
            // both sides use this lock.
            synchronized (lock) {
                result = bitmap;
                error = err;
            }

            // The permit is released after the fields are set, so a woken await always finds them.
            done.release();
            // Stopping the looper ends the thread after its single render.
            quit();
        }

        public void cancel()
        {
            renderer.cancel();
        }

        public void await()
        {
            // If interrupted, this cancels the render, keeps the interrupt status and returns
            // without waiting, and the result and error may then still be null.
            try {
                done.acquire();
            }
            catch (InterruptedException ignore) {
                renderer.cancel();
                Thread.currentThread().interrupt();
            }
        }

        public Throwable getError()
        {
            synchronized (lock) {
                return error;
            }
        }

        public Bitmap getResult()
        {
            synchronized (lock) {
                return result;
            }
        }
    }

    /**
     * Mirrors PhotoCollagePosterThread for stickered photos, with the same semaphore and lock
     * handshake.
     */
    private static final class StickeredPhotoPosterThread extends HandlerThread implements StickeredPhotoRenderer.CompletionListener
    {
        // private member data

        private StickeredPhotoRenderer renderer;
        private Semaphore done;
        private Throwable error;
        private Bitmap result;
        private Object lock = new Object();


        public StickeredPhotoPosterThread(@NonNull StickeredPhoto stickerPhoto, int size, @NonNull Context context)
        {
            super("collage-poster-renderer");

            // The size is passed for both dimensions, giving a square render bound.
            renderer = new StickeredPhotoRenderer(context, stickerPhoto, size, size, true);
            done = new Semaphore(0);
        }

        @Override
        protected void onLooperPrepared()
        {
            renderer.start(null, this);
        }

        @Override
        public void onRendered(StickeredPhotoRenderer mRenderer, Bitmap bitmap, Throwable err)
        {
            synchronized (lock) {
                result = bitmap;
                error = err;
            }

            done.release();
            quit();
        }

        public void cancel()
        {
            renderer.cancel();
        }

        public void await()
        {
            try {
                done.acquire();
            }
            catch (InterruptedException ignore) {
                // Cancels the render and keeps the interrupt flag for the caller's check.
                renderer.cancel();
                Thread.currentThread().interrupt();
            }
        }

        public Throwable getError()
        {
            synchronized (lock) {
                return error;
            }
        }

        public Bitmap getResult()
        {
            synchronized (lock) {
                return result;
            }
        }
    }
}

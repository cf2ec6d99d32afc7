package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.altarel.util.URL;
import com.altarel.util.UrlEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ImageLoader implementation that retrieves video frames.
 */

final class VideoFrameFetcher extends ImageLoader {

    /**
     * Creates a video frame URL.
     *
     * @param path The full path of the video file.
     * @param time The desired frame time position relative to the beginning of the video.
     * @param option Determines which frame near the given time is retrieved.
     * @return The constructed URL.
     */

    static public URL buildVideoUrl(String path, long time, int option)
    {
        // The t value goes straight to MediaMetadataRetriever.getFrameAtTime, which takes
        // microseconds. For example, buildVideoUrl(p, 2000000, 2) ends in "&t=2000000&o=C".
        String urlString = "tth://video?p=" + UrlEncoder.encode(path) + "&t=" + Long.toString(time);

        // Add a time playhead option argument excluding the default.

        if (option != 0) {
            String arg = null;

            // Values outside 1 to 3 append no o argument, so load() reads them back as 0.
            switch (option) {
                case 0:
                    arg = "P";
                    break;

                case 1:
                    arg = "N";
                    break;

                case 2:
                    arg = "C";
                    break;

                case 3:
                    arg = "c";
                    break;
            }

            if (arg != null) {
                urlString += ("&o=" + arg);
            }
        }

        return new URL(urlString);
    }


    /**
     * {@inheritDoc}
     */

    @Override
    public ImageDescriptor probe(URL url, int width, int height)
            throws IOException
    {
        // The requested size is ignored. Every frame uses config 0 and is extracted at the
        // retriever's own size.
        return new ImageDescriptor(url, 0, true);
    }


    /**
     * {@inheritDoc}
     */

    @Override
    public boolean isRemote()
    {
        return false;
    }


    /**
     * {@inheritDoc}
     */

    @Override
    public DecodedImage load(ImageRequest req, ImageDescriptor desc, Context context) throws IOException
    {
        URL url = desc.getUrl();
        int config = desc.getPackedConfig();
        String path = url.getQueryParam("p");
        long time = url.getLongParam("t", 0);
        String opt = url.getQueryParam("o");
        int option = 0;

        if ((opt != null) && !opt.isEmpty()) {
            // These letters map back to the codes used by buildVideoUrl(). The codes are
            // MediaMetadataRetriever's OPTION_PREVIOUS_SYNC, OPTION_NEXT_SYNC, OPTION_CLOSEST_SYNC
            // and OPTION_CLOSEST. A missing or unknown letter leaves 0.
            switch (opt.charAt(0)) {
                case 'P':
                    option = 0;
                    break;

                case 'N':
                    option = 1;
                    break;

                case 'C':
                    option = 2;
                    break;

                case 'c':
                    option = 3;
                    break;
            }
        }

        Bitmap bitmap = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {
            // Any failure to open the source, including a null path, releases the retriever and
            // surfaces as FileNotFoundException.
            mmr.setDataSource(path);
        }
        catch (Exception e) {
            mmr.release();
            throw new FileNotFoundException(url.toString());
        }

        try {
            bitmap = mmr.getFrameAtTime(time, option);
        }
        finally {
            // The retriever is released whether or not frame extraction throws.
            mmr.release();
        }

        // Throw 'OutOfMemoryError' if frame extraction failed.

        if (bitmap == null) {
            throw new OutOfMemoryError(url.toString());
        }

        if (req.getPolicy().usesPersistentCache()) {
            String key = req.getCacheKey();

            return req.getPersistentCache().storeBitmap(key, bitmap, 1, config, 1);
        }
        else {
            return new DecodedImage(bitmap, 1, true, config);
        }
    }
}

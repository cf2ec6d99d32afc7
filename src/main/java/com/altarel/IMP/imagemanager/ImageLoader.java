package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.util.URL;

import java.io.IOException;

public abstract class ImageLoader {
    protected ImageLoader() {
    }

    /**
     * file, asset and media-store schemes go to LocalImageFetcher before the other checks. "rta"
     * goes to FileImageLoader, "spi" to StoryImageFetcher, "tth" to VideoFrameFetcher, and any other non-remote scheme to
     * DeviceImageLoader.
     */
    public static ImageLoader forUrl(URL url) {
        String scheme = url.getScheme();
        if (!url.isFileScheme() && !scheme.equals("asset") && !scheme.equals("media-store")) {
                if (url.isResourceScheme()) {
                    return new ResourceImageLoader();
                } else if (url.isRemoteScheme()) {
                    return new HttpImageFetcher();
                } else if (scheme.equals("rta")) {
                    return new FileImageLoader();
                } else if (scheme.equals("spi")) {
                    return new StoryImageFetcher();
                } else {
                    return (ImageLoader)(scheme.equals("tth") ? new VideoFrameFetcher() : new DeviceImageLoader());
                }
            } else {
                return new LocalImageFetcher();
            }
    }

    public abstract ImageDescriptor probe(URL url, int targetWidth, int targetHeight) throws IOException;

    public abstract DecodedImage load(ImageRequest req, ImageDescriptor desc, Context context) throws IOException;

    public abstract boolean isRemote();

    /**
     * cancel may call this from another thread while load runs. The default does nothing.
     */
    public void release() {
    }
}

package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an image of a device's own URL scheme: the device that claims the URL resolves it, and
 * the loader of the resolved URL loads it.
 */
class DeviceImageLoader extends ImageLoader {

    private volatile ImageLoader delegate;

    /** The URL the image is loaded from. */
    protected ImageDescriptor resolve(URL url, int targetWidth, int targetHeight) throws IOException {
        Device device = DeviceManager.getInstance().findByUrl(url);
        ImageDescriptor desc = device != null ? device.createImageRequest(url, targetWidth, targetHeight, true) : null;
        if (desc == null || desc.getUrl() == null || desc.getUrl().getScheme().equals(url.getScheme())) {
            throw new FileNotFoundException(url.toString());
        }
        return desc;
    }

    @Override
    public ImageDescriptor probe(URL url, int targetWidth, int targetHeight) throws IOException {
        URL resolved = resolve(url, targetWidth, targetHeight).getUrl();
        delegate = ImageLoader.forUrl(resolved);
        return delegate.probe(resolved, targetWidth, targetHeight);
    }

    @Override
    public DecodedImage load(ImageRequest req, ImageDescriptor desc, Context context) throws IOException {
        return delegate.load(req, desc, context);
    }

    @Override
    public boolean isRemote() {
        return delegate == null || delegate.isRemote();
    }

    @Override
    public void release() {
        if (delegate != null) {
            delegate.release();
        }
    }
}

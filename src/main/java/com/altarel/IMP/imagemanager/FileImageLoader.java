package com.altarel.IMP.imagemanager;

import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads rta://{device}/{location} URLs: the location after the device name is the image's own
 * URL (a server URL, or a file path).
 */
class FileImageLoader extends DeviceImageLoader {

    @Override
    protected ImageDescriptor resolve(URL url, int targetWidth, int targetHeight) throws IOException {
        String spec = url.getSpec();
        int start = spec.indexOf('/', "rta://".length());
        if (start < 0 || start + 1 >= spec.length()) {
            throw new FileNotFoundException(spec);
        }
        String location = spec.substring(start + 1);
        return new ImageDescriptor(location.contains("://") ? new URL(location) : URL.forPath(location), 0, true);
    }
}

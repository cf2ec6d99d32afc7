/*
 * probe does no I/O and returns the URL as given; load turns the last path segment into a drawable
 * id and decodes it with the request's decode options.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads res://localhost/rid/{id} URLs from the app's drawable resources.
 */
class ResourceImageLoader extends ImageLoader {

    @Override
    public ImageDescriptor probe(URL url, int targetWidth, int targetHeight) throws IOException {
        return new ImageDescriptor(url, 0, true);
    }

    @Override
    public DecodedImage load(ImageRequest req, ImageDescriptor desc, Context context) throws IOException {
        String path = desc.getUrl().getPath();
        int resourceId;
        try {
            resourceId = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            throw new FileNotFoundException(desc.getUrl().toString());
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, req.getDecodeOptions());
        if (bitmap == null) {
            throw new FileNotFoundException(desc.getUrl().toString());
        }
        return new DecodedImage(bitmap, 1, true, desc.getPackedConfig());
    }

    @Override
    public boolean isRemote() {
        return false;
    }
}

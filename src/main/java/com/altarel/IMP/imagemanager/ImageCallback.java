/*
 * Receives one request's outcome: a decoded image, an error, or neither when the request was
 * canceled.
 */
package com.altarel.IMP.imagemanager;

public interface ImageCallback
{
    void onResult(ImageRequest request, DecodedImage result, Throwable error);
}

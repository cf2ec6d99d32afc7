package com.altarel.IMP.imagemanager;

import java.io.IOException;

/**
 * An image could not be loaded; code is the HTTP status that refused it.
 */
public class ImageLoadingException extends IOException {

    private final int code;

    public ImageLoadingException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

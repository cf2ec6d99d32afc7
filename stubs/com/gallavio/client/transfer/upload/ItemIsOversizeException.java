// Host stand-in: an item too large to upload.
package com.gallavio.client.transfer.upload;

public class ItemIsOversizeException extends Exception {
    public ItemIsOversizeException(String message) {
        super(message);
    }
}

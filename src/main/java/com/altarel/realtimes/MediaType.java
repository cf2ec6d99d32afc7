package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.MediaTypeProxy;

/**
 * The kind of a MediaItem.
 */
public enum MediaType {
    PHOTO,
    VIDEO;

    public MediaTypeProxy toProxy() {
        return new MediaTypeProxy(this);
    }
}

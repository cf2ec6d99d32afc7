// Host stand-in: a local file counts as changed when its size or modification time differs from
// its row.
package com.gallavio.client.source.local;

import com.gallavio.storage.Tuple;

import java.io.File;

public class DefaultLocalUpdateDetectionPolicy {

    public boolean isUpdated(Tuple twin, File file) {
        return file.length() != twin.getLongFieldOrDefault(twin.getColIndexOrThrow("size"), -1L)
                || file.lastModified() != twin.getLongFieldOrDefault(twin.getColIndexOrThrow("last_modified"), -1L);
    }
}

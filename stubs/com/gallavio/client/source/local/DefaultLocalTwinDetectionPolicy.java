// Host stand-in: finds the row already standing for a local file (the same path).
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

public class DefaultLocalTwinDetectionPolicy {

    public Tuple findTwin(File file, Table table) {
        return MediaMetadataUtils.findItemForLocalFile(file, table);
    }
}

// Host stand-in: fills an item's row from its local file.
package com.gallavio.client.source.local;

import com.gallavio.storage.Tuple;

import java.io.File;

public interface LocalItemMetadataFiller {

    void fillMetadata(Tuple tuple, File file);
}

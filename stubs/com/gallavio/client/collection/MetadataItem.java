// Host stand-in: the host's view of one row of a media table.
package com.gallavio.client.collection;

import com.gallavio.storage.Tuple;

public class MetadataItem {

    private final Tuple tuple;

    public MetadataItem(Tuple tuple) {
        this.tuple = tuple;
    }

    public long getId() {
        return (Long) tuple.getKey();
    }

    public String getNativeFolderName() {
        return tuple.getStringField(tuple.getColIndexOrThrow("native_folder_name"));
    }
}

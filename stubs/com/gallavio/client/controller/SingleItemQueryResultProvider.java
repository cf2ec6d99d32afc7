// Host stand-in: the host's provider of a one-item result for its previewer.
package com.gallavio.client.controller;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

public class SingleItemQueryResultProvider {

    private final ItemInfo itemInfo;

    public SingleItemQueryResultProvider(ItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }

    public Tuple getItem() {
        return MediaMetadataUtils.retrieveItemTuple(itemInfo.itemId, itemInfo.refreshablePlugin.getMetadataTable());
    }
}

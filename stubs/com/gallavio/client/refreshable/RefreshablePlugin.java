// Host stand-in: a source of the host's items that can be refreshed: its media metadata table,
// its ordered views, and the retriever of its items from the server (a local folder here).
package com.gallavio.client.refreshable;

import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.storage.Table;

import java.io.File;

public class RefreshablePlugin {

    private final int id;
    private final Table metadataTable;
    private final File remoteFolder;

    public RefreshablePlugin(int id, Table metadataTable, File remoteFolder) {
        this.id = id;
        this.metadataTable = metadataTable;
        this.remoteFolder = remoteFolder;
    }

    public int getId() {
        return id;
    }

    public Table getMetadataTable() {
        return metadataTable;
    }

    public DetailedMediaOrderedView createDetailedMediaOrderedView(Table table) {
        return new DetailedMediaOrderedView(table);
    }

    /** A new retriever on every call, so request parameters set on one do not leak. */
    public SapiRemoteItemsRetriever getSapiRemoteItemsRetriever() {
        return new SapiRemoteItemsRetriever(remoteFolder);
    }

    /** Brings the table up to date with the plugin's source; false when that failed. */
    public boolean refresh(boolean forced) {
        return true;
    }
}

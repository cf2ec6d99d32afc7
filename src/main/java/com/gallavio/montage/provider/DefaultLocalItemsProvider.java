/*
 * Reads media rows from local storage through a RefreshablePlugin. Label queries use the plugin
 * given to the constructor, while single-item lookups use the plugin passed with each call. A
 * label query builds an ordered detailed-media view over the plugin's metadata table, and it
 * returns null when building or reading that view throws IOException.
 */
package com.gallavio.montage.provider;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;

import java.io.IOException;

/**
 * Default implementation for {@link LocalItemsProvider}.
 * Retrieves data from local storage.
 */
public class DefaultLocalItemsProvider implements LocalItemsProvider {

    private final RefreshablePlugin refreshablePlugin;

    public DefaultLocalItemsProvider(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public QueryResult query(Label label) {
        try {
            // The label is the only filter given to getItems; every other criterion is passed as
            // null.
            return refreshablePlugin
                    .createDetailedMediaOrderedView(refreshablePlugin.getMetadataTable())
                    .getItems(null, null, null, label, null, null, null, null);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Tuple query(Long itemId, RefreshablePlugin refreshablePlugin) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
    }
}

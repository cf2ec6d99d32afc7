package com.gallavio.montage.provider;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;

/**
 * {@link LocalItemsProvider} handles data retrieval from local storage.
 */
public interface LocalItemsProvider {

    /**
     * Retrieve {@link QueryResult} for media files for pickable {@link Label}.
     *
     * @param label local label
     * @return {@link QueryResult}
     */
    QueryResult query(Label label);

    /**
     * Retrieve {@link Tuple} for media item with id.
     *
     * @param id id of preselect item
     * @param refreshablePlugin {@link RefreshablePlugin} which is source of item (to retrieve table)
     * @return item {@link Tuple}
     */
    Tuple query(Long id, RefreshablePlugin refreshablePlugin);
}

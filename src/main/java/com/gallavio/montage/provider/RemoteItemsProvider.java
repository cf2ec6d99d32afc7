package com.gallavio.montage.provider;

import com.gallavio.org.json.me.JSONArray;

import java.util.List;

/**
 * {@link RemoteItemsProvider} handles data retrieval from remote server.
 */
public interface RemoteItemsProvider {
    /**
     * Retrieve remote items for specified guid list.
     *
     * @param guids guids of the selected items
     * @param labelId label id for pickable item
     * @return remote items
     */
    JSONArray getRemoteItems(List<String> guids, String labelId);
}

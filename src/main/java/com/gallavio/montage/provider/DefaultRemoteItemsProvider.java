/*
 * Fetches server-side details for a list of item guids, optionally scoped to a shared label.
 * getRemoteItems builds a JSON array of the guids and gets the plugin's SapiRemoteItemsRetriever.
 * When a label id is given, it configures the retriever for that label, then requests a fixed
 * field list, adding client properties when the server supports them. Any exception thrown inside
 * the try block is logged and turned into a null result.
 */
package com.gallavio.montage.provider;

import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for {@link RemoteItemsProvider}.
 * Retrieves remote items from the server.
 */
public class DefaultRemoteItemsProvider implements RemoteItemsProvider {

    private static final String LOG_TAG = "DefaultRemoteItemsProvider";

    private final RefreshablePlugin refreshablePlugin;

    public DefaultRemoteItemsProvider(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public JSONArray getRemoteItems(List<String> guids, String labelId)  {

        // Null and empty guids are dropped. If every entry is dropped, an empty array is still
        // sent.
        JSONArray data = new JSONArray();
        for (String guid : guids) {
            if (StringUtil.isNotNullNorEmpty(guid)) {
                data.put(guid);
            }
        }

        try {
            // Only the items of the retrieved data set are returned; the rest of RemoteItemsInfo
            // is discarded.
            return getRemoteInfo(data, labelId).dataSet.items;
        } catch (Exception e) {
            Log.error(LOG_TAG, () -> "Failed to retrieve remote items", e);
        }

        return null;
    }

    /**
     * getItems may throw SapiException, which getRemoteItems catches together with every other
     * exception.
     */
    private SapiRemoteItemsRetriever.RemoteItemsInfo getRemoteInfo(JSONArray data, String labelId) throws SapiException
    {
        return createSapiRemoteItemsRetriever(labelId).getItems(data, computeRequiredFields());
    }

    private SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(String labelId) {
        SapiRemoteItemsRetriever retriever = refreshablePlugin.getSapiRemoteItemsRetriever();
        // With a label id, the request carries shared_labelid and an empty origins list. When
        // labelId is null or empty, the retriever is returned without either setting being changed
        // here.
        if (StringUtil.isNotNullNorEmpty(labelId)) {
            Map<String, String> additionalParams = new HashMap<>();
            additionalParams.put("shared_labelid", labelId);
            retriever.setAdditionalParams(additionalParams);
            retriever.setOrigins(new ArrayList<>());
        }
        return retriever;
    }

    private JSONArray computeRequiredFields() {
        JSONArray fields = new JSONArray();
        fields.put("creationdate");
        fields.put("thumbnails");
        fields.put("playbackurl");
        fields.put("url");
        fields.put("metadata");

        // clientproperties is requested only when the server reports
        // CLIENT_PROPERTIES_FIELD_ON_SERVER; otherwise just the five base fields are asked for.
        if (FeaturesHelper.isFeatureSupported(ServerCaps.Feature.CLIENT_PROPERTIES_FIELD_ON_SERVER)) {
            fields.put("clientproperties");
        }
        return fields;
    }
}

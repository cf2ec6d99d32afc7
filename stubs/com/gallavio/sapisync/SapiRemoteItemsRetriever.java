// Host stand-in: the host's client of its server's item API, over a local folder that stands for
// the server: each item is <folder>/<guid>.json. A reply holds, per known guid in the order asked,
// the item's "id" and "mediatype" and the asked fields it has; unknown guids are left out.
package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class SapiRemoteItemsRetriever {

    private final File folder;

    public SapiRemoteItemsRetriever(File folder) {
        this.folder = folder;
    }

    /** Request parameters (a shared label's id): the local folder holds one account, so they scope nothing. */
    public void setAdditionalParams(Map<String, String> additionalParams) {
    }

    /** The item origins asked for: the local folder's items have one origin, so they filter nothing. */
    public void setOrigins(List<String> origins) {
    }

    public RemoteItemsInfo getItems(JSONArray guids, JSONArray fields) throws SapiException {
        JSONArray items = new JSONArray();
        try {
            for (int i = 0; i < guids.length(); i++) {
                File file = new File(folder, guids.getString(i) + ".json");
                if (!file.exists()) {
                    continue;
                }
                JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JSONObject item = new JSONObject();
                item.put("id", stored.opt("id"));
                item.put("mediatype", stored.opt("mediatype"));
                for (int f = 0; f < fields.length(); f++) {
                    item.put(fields.getString(f), stored.opt(fields.getString(f)));
                }
                items.put(item);
            }
        } catch (IOException | JSONException e) {
            throw new SapiException("Cannot read items from " + folder, e);
        }
        return new RemoteItemsInfo(new DataSet(items));
    }

    public static class RemoteItemsInfo {
        public final DataSet dataSet;

        RemoteItemsInfo(DataSet dataSet) {
            this.dataSet = dataSet;
        }
    }

    public static class DataSet {
        public final JSONArray items;

        DataSet(JSONArray items) {
            this.items = items;
        }
    }
}

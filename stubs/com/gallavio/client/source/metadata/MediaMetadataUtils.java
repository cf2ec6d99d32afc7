// Host stand-in: the host's helpers over media table rows. Paths are stored as "file://<path>";
// an item's client properties are one JSON object {name: value} in the client_properties column.
package com.gallavio.client.source.metadata;

import com.gallavio.client.controller.ClientProperty;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MediaMetadataUtils {

    private static final String LOG_TAG = "MediaMetadataUtils";

    private MediaMetadataUtils() {
    }

    public static Tuple retrieveItemTuple(Long itemId, Table table) {
        return findFirst(table, "id", itemId);
    }

    public static Tuple findItemForLocalFile(File file, Table table) {
        return findFirst(table, "item_path", "file://" + file.getAbsolutePath());
    }

    private static Tuple findFirst(Table table, String column, Object value) {
        if (value == null) {
            return null;
        }
        QueryResult result = null;
        try {
            QueryFilter filter = table.createQueryFilter();
            filter.addValueFilter(table.getColIndexOrThrow(column), false, QueryFilter.EQUAL, value);
            result = table.query(filter);
            return result.hasMoreElements() ? result.nextElement() : null;
        } catch (IOException e) {
            Log.error(LOG_TAG, () -> "Query failed", e);
            return null;
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    public static List<String> getGuidsFromLuids(List<Long> luids, Table table) {
        List<String> guids = new ArrayList<>();
        for (Long luid : luids) {
            Tuple item = retrieveItemTuple(luid, table);
            if (item != null && getItemGuid(item) != null) {
                guids.add(getItemGuid(item));
            }
        }
        return guids;
    }

    public static String getItemStringValue(String column, Tuple item) {
        return item.getStringField(item.getColIndexOrThrow(column));
    }

    public static String getItemGuid(Tuple item) {
        return getItemStringValue("guid", item);
    }

    /** "picture" or "video". */
    public static String getMediaMetadataType(Tuple item) {
        return getItemStringValue("media_type", item);
    }

    public static String getItemPath(Tuple item) {
        return stripScheme(getItemStringValue("item_path", item));
    }

    public static String getItemPreviewPath(Tuple item) {
        return stripScheme(getItemStringValue("preview_path", item));
    }

    private static String stripScheme(String url) {
        return url != null && url.startsWith("file://") ? url.substring("file://".length()) : url;
    }

    public static boolean isMovie(Tuple item) {
        return Boolean.parseBoolean(getClientProperty(item, ClientProperty.IS_MOVIE));
    }

    public static String getClientProperty(Tuple item, ClientProperty property) {
        String properties = getItemStringValue("client_properties", item);
        try {
            return properties == null ? null : new JSONObject(properties).getString(property.getName());
        } catch (JSONException e) {
            return null;
        }
    }

    public static void updateClientProperty(Long itemId, Table table, ClientProperty property, String value) {
        Tuple item = retrieveItemTuple(itemId, table);
        if (item == null) {
            return;
        }
        try {
            String properties = getItemStringValue("client_properties", item);
            JSONObject json = properties == null ? new JSONObject() : new JSONObject(properties);
            json.put(property.getName(), value);
            Tuple update = table.createNewRow(itemId);
            update.setField(table.getColIndexOrThrow("client_properties"), json.toString());
            updateItem(update, table);
        } catch (JSONException e) {
            Log.error(LOG_TAG, () -> "Bad client properties", e);
        }
    }

    public static void updateItem(Tuple item, Table table) {
        updateItem(item, table, true);
    }

    /** Writes the item's set fields; notify tells the host's views to reload (no views here). */
    public static void updateItem(Tuple item, Table table, boolean notify) {
        try {
            table.update(item);
        } catch (IOException e) {
            Log.error(LOG_TAG, () -> "Update failed", e);
        }
    }
}

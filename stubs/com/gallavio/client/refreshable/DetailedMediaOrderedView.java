// Host stand-in: the host's view of a media table's rows, oldest first, with optional filters.
package com.gallavio.client.refreshable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;

import java.io.IOException;

public class DetailedMediaOrderedView {

    private final Table table;

    public DetailedMediaOrderedView(Table table) {
        this.table = table;
    }

    /**
     * The rows that match every non-null filter: media type, native folder, creation date from/to
     * (inclusive), label membership (by guid) and name; ordered by orderBy (creation date when
     * null), descending when asked.
     */
    public QueryResult getItems(String mediaType, String nativeFolderName, Long fromDate, Label label,
                                Long toDate, String name, String orderBy, Boolean descending) throws IOException {
        QueryFilter filter = table.createQueryFilter();
        if (mediaType != null) {
            filter.addValueFilter(table.getColIndexOrThrow("media_type"), false, QueryFilter.EQUAL, mediaType);
        }
        if (nativeFolderName != null) {
            filter.addValueFilter(table.getColIndexOrThrow("native_folder_name"), false, QueryFilter.EQUAL, nativeFolderName);
        }
        if (fromDate != null) {
            filter.addValueFilter(table.getColIndexOrThrow("creation_date"), false, QueryFilter.GREATER_OR_EQUAL, fromDate);
        }
        if (toDate != null) {
            filter.addValueFilter(table.getColIndexOrThrow("creation_date"), false, QueryFilter.LESS_OR_EQUAL, toDate);
        }
        if (label != null) {
            filter.addValuesFilter(table.getColIndexOrThrow("guid"), Controller.getInstance().getLabels()
                    .getLabelsMemberShip().getItemsGuidsAssociatedToLabelId(label.getId()));
        }
        if (name != null) {
            filter.addValueFilter(table.getColIndexOrThrow("name"), false, QueryFilter.EQUAL, name);
        }
        filter.setOrderBy((orderBy != null ? orderBy : "creation_date") + (Boolean.TRUE.equals(descending) ? " DESC" : ""));
        return table.query(filter);
    }
}

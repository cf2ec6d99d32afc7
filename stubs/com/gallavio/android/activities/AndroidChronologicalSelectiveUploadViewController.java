// Host stand-in: the host's controller of its folder-by-folder upload screen; it owns the media
// table the screen shows.
package com.gallavio.android.activities;

import com.gallavio.storage.Table;

public class AndroidChronologicalSelectiveUploadViewController {

    private final Table dataTable;

    public AndroidChronologicalSelectiveUploadViewController(Table dataTable) {
        this.dataTable = dataTable;
    }

    public Table getDataTable() {
        return dataTable;
    }
}

// Host stand-in: adds a local file to a plugin's table, or updates its row when the file changed;
// files the constraints refuse are left out.
package com.gallavio.client.source.local;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;

public class LocalOperationsHandler {

    private final Table table;
    private final LocalItemMetadataFiller filler;
    private final DefaultLocalTwinDetectionPolicy twinPolicy;
    private final DefaultLocalUpdateDetectionPolicy updatePolicy;
    private final SourceDigitalLifeConstraint digitalLifeConstraint;
    private final SourceExcludedItemsConstraint excludedItemsConstraint;

    public LocalOperationsHandler(Table table, LocalItemMetadataFiller filler,
                                  DefaultLocalTwinDetectionPolicy twinPolicy,
                                  DefaultLocalUpdateDetectionPolicy updatePolicy,
                                  SourceDigitalLifeConstraint digitalLifeConstraint,
                                  SourceExcludedItemsConstraint excludedItemsConstraint) {
        this.table = table;
        this.filler = filler;
        this.twinPolicy = twinPolicy;
        this.updatePolicy = updatePolicy;
        this.digitalLifeConstraint = digitalLifeConstraint;
        this.excludedItemsConstraint = excludedItemsConstraint;
    }

    /** Returns false when the store failed. */
    public boolean handleAddOrUpdateOperation(File file) {
        if (!digitalLifeConstraint.accept(file) || !excludedItemsConstraint.accept(file)) {
            return true;
        }
        try {
            Tuple twin = twinPolicy.findTwin(file, table);
            if (twin == null) {
                Tuple row = table.createNewRow();
                filler.fillMetadata(row, file);
                table.insert(row);
            } else if (updatePolicy.isUpdated(twin, file)) {
                filler.fillMetadata(twin, file);
                table.update(twin);
            }
            return true;
        } catch (IOException e) {
            Log.error("LocalOperationsHandler", () -> "Cannot store " + file, e);
            return false;
        }
    }
}

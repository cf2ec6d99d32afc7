package com.altarel.IMP.medialibrary.sql;

/**
 * A property of the source table's entities (the key) that is read from columnName of the target
 * table, joined through the link table.
 */
public final class TableRelation {
    public final String key;
    public final String columnName;
    public final EntityTable sourceTable;
    public final EntityTable targetTable;
    public final LinkTable linkTable;

    public TableRelation(String key, String columnName, EntityTable sourceTable, EntityTable targetTable, LinkTable linkTable) {
        this.key = key;
        this.columnName = columnName;
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.linkTable = linkTable;
    }
}

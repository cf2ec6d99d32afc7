package com.altarel.IMP.medialibrary.sql;

/**
 * A database table: its name, its columns and the SQL that follows the columns in its CREATE
 * TABLE statement (a unique constraint).
 */
public class EntityTable {
    public String tableName;
    public ColumnDef[] columns;
    public String extraSql;

    public EntityTable(String tableName) {
        this.tableName = tableName;
    }
}

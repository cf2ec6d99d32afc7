package com.altarel.IMP.medialibrary.sql;

/**
 * A table that stores entities of the given classes, one row per entity.
 */
public final class TableBinding extends EntityTable {
    public Class<?>[] classes;

    public TableBinding(String tableName, Class<?> entityClass, ColumnDef[] columns, String uniqueClause) {
        this(tableName, new Class<?>[]{entityClass}, columns, uniqueClause);
    }

    public TableBinding(String tableName, Class<?>[] entityClasses, ColumnDef[] columns, String uniqueClause) {
        super(tableName);
        this.classes = entityClasses;
        this.columns = columns;
        this.extraSql = uniqueClause;
    }
}

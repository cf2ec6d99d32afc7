/*
 * Describes one SQL column: its name, its SQL type text, and a kind code that EntityMapper
 * switches on to pick how a value is written to or read from the database. Columns built from a
 * MediaProperty take the property's name and flag themselves as primary key when that name equals
 * the schema's id property name. Name-only columns carry no property and kind -1.
 */
package com.altarel.IMP.medialibrary.sql;

import com.altarel.IMP.medialibrary.MediaProperty;

public final class ColumnDef {
    /**
     * The kind constants select the branch in EntityMapper.putValue, toSqlString and
     * fillPropertyMap.
     */
    public static final int strKind = 0;
    public static final int intKind = 1;
    public static final int longKind = 2;
    public static final int doubleKind = 3;
    public static final int floatKind = 4;
    public static final int urlKind = 5;
    public static final int dateKind = 6;
    public static final int objKind = 7;
    
    public String columnName;
    public String columnType;
    public int kind;
    public MediaProperty property;
    public boolean isPrimaryKey;
    
    public ColumnDef(MediaProperty prop, String type, int kind) {
        this.property = prop;
        this.columnName = prop.getName();
        this.columnType = type;
        this.kind = kind;
        
        // The primary-key column is skipped by EntityMapper.fillPropertyMap. Its value is written
        // only through the explicit id in toContentValues.
        this.isPrimaryKey = DatabaseSchema.idProperty.getName().equals(this.columnName);
    }
    
    public ColumnDef(String col, String type) {
        this.columnName = col;
        this.columnType = type;
        // -1 matches no kind constant, so a non-null value for this column reaches the throwing
        // branch in EntityMapper's per-kind switches. fillPropertyMap also reaches it, since
        // isPrimaryKey stays false here.
        this.kind = -1;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColumnDef)) {
            return false;
        }
        
        ColumnDef rhs = (ColumnDef)obj;
        // Property and isPrimaryKey are ignored. The type text is compared case-sensitively, so
        // "INTEGER" and "integer" differ.
        return rhs.columnName.equals(this.columnName) &&
               rhs.columnType.equals(this.columnType) &&
               rhs.kind == this.kind;
    }
    
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal definitions hash alike. The kind shifted
        // left by 3 adds 16 for longKind (2).
        return this.columnName.hashCode() +
               this.columnType.hashCode() +
               (this.kind << 3);
    }
    
    @Override
    public String toString() {
        return this.columnName + " " + this.columnType + " " + this.kind;
    }
}

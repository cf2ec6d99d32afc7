/*
 * Defines the SQL table that links rows of two entity tables. Its columns are the left id and
 * right id, an optional ZINDEX ordering column, and any extra columns passed in. A UNIQUE
 * constraint with ON CONFLICT REPLACE lets inserting an existing pair overwrite that row.
 * columnFor maps either side's table to its id column name.
 */
package com.altarel.IMP.medialibrary.sql;

public final class LinkTable extends EntityTable {
    private EntityTable leftTable;
    private EntityTable rightTable;
    private String leftColumn;
    private String rightColumn;
    
    public LinkTable(String table, String lCol, EntityTable lTable, String rCol, EntityTable rTable, boolean isOrdered) {
        this(table, lCol, lTable, rCol, rTable, null, isOrdered);
    }
    
    public LinkTable(String table, String lCol, EntityTable lTable, String rCol, EntityTable rTable, ColumnDef[] columns, boolean isOrdered) {
        super(table);
        leftColumn = lCol;
        leftTable = lTable;
        
        rightColumn = rCol;
        rightTable = rTable;
        
        // numInColumn counts the optional built-in columns after the two id columns; only ZINDEX
        // exists.
        int numInColumn = 0;
        int numExColumns = 0;
        int total = numInColumn + 2;
        int i;
        
        if (isOrdered) {
            total += 1;
            numInColumn += 1;
        }
        
        if (columns != null) {
            numExColumns = columns.length;
            total += numExColumns;
        }
        
        // Layout: [0] left id, [1] right id, [2] ZINDEX when ordered, then the extras. For
        // example, ordered with 2 extras gives total 5, and the extras land at 3 and 4.
        this.columns = new ColumnDef[total];
        this.columns[0] = new ColumnDef(lCol, "INTEGER");
        this.columns[1] = new ColumnDef(rCol, "INTEGER");
        if (isOrdered) {
            this.columns[2] = new ColumnDef("ZINDEX", "integer");
        }
        
        i = 2 + numInColumn;
        if (numExColumns > 0) {
            for (int j = 0; i<total; ++i, ++j) {
                this.columns[i] = columns[j];
            }
        }
        
        // Sets the inherited extraSql. A second link between the same left and right ids replaces
        // the existing row instead of failing.
        extraSql = "UNIQUE (" + lCol + "," + rCol + ") ON CONFLICT REPLACE";
    }
    
    public String columnFor(EntityTable table) {
        // Compares by reference. When both sides are the same table, the left column is always
        // returned. A table on neither side gets null.
        if (table == leftTable) {
            return leftColumn;
        }
        if (table == rightTable) {
            return rightColumn;
        }
        
        return null;
    }
    
    public String getRightColumn() { return rightColumn; }
    public String getLeftColumn() { return leftColumn; }
}

// Host stand-in: a table of the host's store, kept in an SQLite database (android.database.sqlite).
// Column 0 is the INTEGER key "id"; queries run as SQL with their values as parameters.
package com.gallavio.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.gallavio.platform.storage.CursorQueryResult;

import java.io.IOException;
import java.util.Arrays;

public class Table {

    public static final int TYPE_LONG = 0, TYPE_STRING = 1;

    private final SQLiteDatabase db;
    private final String name;
    private final String[] colNames;
    private final int[] colTypes;
    private boolean open;

    public Table(SQLiteDatabase db, String name, String[] colNames, int[] colTypes) {
        this.db = db;
        this.name = name;
        this.colNames = colNames;
        this.colTypes = colTypes;
    }

    /** Creates the table the first time. */
    public synchronized void open() throws IOException {
        if (open) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (")
                .append(colNames[0]).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 1; i < colNames.length; i++) {
            sql.append(", ").append(colNames[i]).append(colTypes[i] == TYPE_LONG ? " INTEGER" : " TEXT");
        }
        try {
            db.execSQL(sql.append(')').toString());
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
        open = true;
    }

    public int getColIndexOrThrow(String column) {
        int index = Arrays.asList(colNames).indexOf(column);
        if (index < 0) {
            throw new IllegalArgumentException("No column " + column + " in " + name);
        }
        return index;
    }

    String getColName(int index) {
        return colNames[index];
    }

    int getColCount() {
        return colNames.length;
    }

    public QueryFilter createQueryFilter() {
        return new QueryFilter(this);
    }

    public QueryResult query(QueryFilter filter) throws IOException {
        open();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(name);
        if (filter.projectionMap != null) {
            builder.setProjectionMap(filter.projectionMap);
        }
        try {
            Cursor cursor = builder.query(db, filter.projection, filter.getSelection(),
                    filter.selectionArgs.toArray(new String[0]), filter.groupBy, null, filter.orderBy);
            return new CursorQueryResult(cursor, this);
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
    }

    public Tuple createNewRow() {
        return new Tuple(this, null);
    }

    public Tuple createNewRow(Object key) {
        return new Tuple(this, key);
    }

    /** The row's values in the store's column names: the given cursor row. */
    public Tuple readRow(Cursor cursor) {
        Tuple tuple = new Tuple(this, null);
        for (int i = 0; i < colNames.length; i++) {
            int c = cursor.getColumnIndex(colNames[i]);
            if (c < 0) {
                continue;
            }
            if (cursor.isNull(c)) {
                tuple.setField(i, null);
            } else {
                tuple.setField(i, colTypes[i] == TYPE_LONG ? (Object) cursor.getLong(c) : cursor.getString(c));
            }
        }
        tuple.key = tuple.values[0];
        return tuple;
    }

    /** Inserts the set fields as a new row and gives the tuple its new key. */
    public void insert(Tuple tuple) throws IOException {
        open();
        long id = db.insert(name, null, toValues(tuple));
        if (id < 0) {
            throw new IOException("Insert into " + name + " failed");
        }
        tuple.key = id;
        tuple.setField(0, id);
    }

    /** Writes the set fields into the row with the tuple's key. */
    public void update(Tuple tuple) throws IOException {
        open();
        ContentValues values = toValues(tuple);
        values.remove(colNames[0]);
        if (values.size() > 0) {
            db.update(name, values, colNames[0] + " = ?", new String[]{String.valueOf(tuple.getKey())});
        }
    }

    private ContentValues toValues(Tuple tuple) {
        ContentValues values = new ContentValues();
        for (int i = 1; i < colNames.length; i++) {
            if (!tuple.set[i]) {
                continue;
            }
            Object value = tuple.values[i];
            if (value == null) {
                values.putNull(colNames[i]);
            } else if (colTypes[i] == TYPE_LONG) {
                values.put(colNames[i], ((Number) value).longValue());
            } else {
                values.put(colNames[i], value.toString());
            }
        }
        return values;
    }
}

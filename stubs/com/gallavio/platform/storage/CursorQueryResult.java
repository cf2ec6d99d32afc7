// Host stand-in: the host store's QueryResult over an SQLite Cursor.
package com.gallavio.platform.storage;

import android.database.Cursor;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

public class CursorQueryResult implements QueryResult {

    private final Cursor cursor;
    private final Table table;

    public CursorQueryResult(Cursor cursor, Table table) {
        this.cursor = cursor;
        this.table = table;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public boolean hasMoreElements() {
        return cursor.getCount() > 0 && !cursor.isLast() && !cursor.isAfterLast();
    }

    @Override
    public Tuple nextElement() {
        cursor.moveToNext();
        return table.readRow(cursor);
    }

    @Override
    public void close() {
        cursor.close();
    }
}
